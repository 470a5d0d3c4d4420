/*
 * Shows the bundled German data protection page in a WebView with one accept button. Accepting
 * stores a per-user marker in shared preferences, then opens HomeActivity and finishes. Links are
 * routed by type: mailto opens an email chooser, tel opens the dialer, two exact URLs open
 * externally, and all others load in the same WebView.
 */
package com.priralia.breitbandmessung.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.priralia.breitbandmessung.R;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.WrapperKlasse;

public class DSGVOActivity extends AppCompatActivity
{
    private Tool mTool = new Tool();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dsgvo);

        WebView agb = findViewById(R.id.webview);
        agb.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // MailTo parses recipient, subject, cc and body; cc is added only when present.
                if (url.startsWith("mailto:"))
                {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null)
                    {
                        i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
                    }
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    view.getContext().startActivity(Intent.createChooser(i, "E-Mail an: " + mt.getTo()));
                }

                else if(url.startsWith("tel:"))
                {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                }
                else if(url.equals("https://breitbandmessung.de/") ||
                        url.equals("http://ec.europa.eu/consumers/odr/"))
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                else
                {
                    view.loadUrl(url);
                }
            // Returning true for every URL stops the WebView from loading it itself, which is why
            // the last branch calls loadUrl.
            return true;
            }
        });

        agb.setWebChromeClient(new WebChromeClient());



        // setSafeBrowsingEnabled exists from API 26 on, hence the version guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            agb.getSettings().setSafeBrowsingEnabled(false);
        }

        agb.getSettings().setJavaScriptEnabled(true);
        agb.getSettings().setDomStorageEnabled(true);

        agb.loadUrl("file:///android_asset/html/de/dataProtection.html");


        final Button accept = findViewById(R.id.button2);


        accept.setText(R.string.app_plan_info_x);

        final Button cancel = findViewById(R.id.button1);
        // Only one choice is offered; INVISIBLE keeps the layout space.
        cancel.setVisibility(View.INVISIBLE);


        accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The marker is written only when the shared context exists, but navigation to
                // HomeActivity happens either way.
                if (WrapperKlasse.getCtx()!=null)
                {
                    final SharedPreferences prefs = WrapperKlasse.getCtx().getSharedPreferences("preferences",Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    // The key joins the stored "user" id (0 if absent) with a fixed suffix, so
                    // acceptance is recorded per user.
                    editor.putString("app_dsvgo_" + prefs.getLong("user", 0) + "_2.2.4","accepted");
                    editor.apply();
                }

            Intent myIntent = new Intent(getApplication().getApplicationContext(), HomeActivity.class);
            startActivity(myIntent);
            // Finishing removes this screen from the back stack.
            finish();

            }
        });


        // setStateListAnimator exists from API 21; null removes the press elevation animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {

            accept.setStateListAnimator( null );
            cancel.setStateListAnimator( null );
        }
	}

	@Override
	protected void onResume()
	{

		super.onResume();
	}

    /**
     * Back closes the screen without recording acceptance or opening HomeActivity.
     */
    @Override public void onBackPressed()
    {
        finish();
    }

}
