/*
 * Shows a web page in a WebView with JavaScript enabled and the given title in the action bar.
 * Followed links stay inside the view, and the back key steps back through the page history before
 * leaving. The URL and title come from initWithBundle and are saved again in onSaveInstanceState.
 */
package com.ralnoren.android.ui.fragments.program;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;

public class WebViewFragment extends AbstractBaseFragment {

    public static final String URL = "url";
    public static final String TITLE = "title";
    
    private String originalUrl;
    private String programTitle;

    private WebView webView;

    public void initWithBundle(Bundle bundle) {

        if (bundle != null) {
            if (bundle.containsKey(URL)) {
                originalUrl = (String) bundle.getSerializable(URL);
            }
            if (bundle.containsKey(TITLE)) {
                programTitle = (String) bundle.getSerializable(TITLE);
            }
        }

        // When no URL has been set, either from this bundle or earlier, the hosting activity is
        // finished.
        if (originalUrl == null || originalUrl.equals("")) {

            getActivity().finish();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_webview);
        initWithBundle(savedInstanceState);

        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(programTitle);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        webView = (WebView) v.findViewById(R.id.webview_imdb);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load in this view rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(originalUrl);

        return v;
    }

    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putSerializable(URL, originalUrl);
        outState.putSerializable(TITLE, programTitle);
    }

    public boolean onBackPressed() {

        // Returns true when a history step was taken, and false so the caller handles the back
        // press.
        if (webView.canGoBack()) {

            webView.goBack();
            return true;
        }

        return false;
    }
}
