package com.priralia.breitbandmessung.fragments;

import android.content.Intent;
import android.net.Uri;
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
        // Mail and phone links go to a mail app and the dialer; every other link loads here.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.startsWith("mailto:") || url.startsWith("tel:"))
                {
                    startActivity(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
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
