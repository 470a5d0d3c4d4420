package com.priralia.breitbandmessung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.FocusedFragment;

/**
 * Shows the "page" argument, an asset file URL, a web address or an HTML document, and puts the
 * "title" argument into the action bar when the page is displayed.
 */
public class InfoPageWebView extends Fragment implements FocusedFragment
{
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mWebView = new WebView(inflater.getContext());
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        String page = getArguments() == null ? null : getArguments().getString("page");
        if (page != null && (page.startsWith("file:") || page.startsWith("http")))
        {
            mWebView.loadUrl(page);
        }
        else if (page != null)
        {
            mWebView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
        }

        // Inside the info pager the pager announces the page; opened on its own it shows at once.
        if (getParentFragment() == null)
        {
            onDisplayView();
        }
        return mWebView;
    }

    @Override
    public void onDisplayView()
    {
        String title = getArguments() == null ? null : getArguments().getString("title");
        if (title != null && getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null)
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }
}
