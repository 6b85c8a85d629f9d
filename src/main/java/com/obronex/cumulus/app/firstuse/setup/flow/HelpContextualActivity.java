/*
 * Displays the app FAQ page, whose URL comes from a string resource, in a WebView. Links tapped
 * inside the page load in the same WebView, because the client loads them itself and returns true.
 * Back press runs the default back handling and then plays the exit transition.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.smartapp.R;

import app.setup.phaseone.ActivityTransitions;

/**
 * Activity showing the app FAQ page as contextual help.
 */
public class HelpContextualActivity extends AppCompatActivity {

    private WebView webView;

    protected void finishHelp(){
        ActivityTransitions.exitTransition(this);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finishHelp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contextual_help);
        setTitle(R.string.setup_help_title);
        final String url = getString(R.string.http_app_faq);

        webView = (WebView) findViewById(R.id.webView);
        // Without this client the WebView would pass link taps to another app instead of loading
        // them here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);

    }
}
