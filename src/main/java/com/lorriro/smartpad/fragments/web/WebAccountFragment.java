package com.lorriro.smartpad.fragments.web;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorriro.smartpad.R;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * Shows the web portal to a logged-in user. The session cookie was put into CookieManager for the
 * portal address at login (LorriRoWebAccountService), so the WebView opens the portal logged in.
 */
public class WebAccountFragment extends Fragment {
    private static final String TAG = Debug.getClassTag(WebAccountFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.web_account_fragment, container, false);
        WebView webView = (WebView) view.findViewById(R.id.web_account_web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the portal open in this WebView instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.address_web_portal));

        return view;
    }
}
