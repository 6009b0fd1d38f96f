/*
 * Wraps a WebView in a fragment. newInstance stores the address in the arguments, and onCreateView
 * builds the view and starts loading that address.
 */
package com.app.promomaroclite.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows a web address, such as the site's social pages, in a WebView. */
public class SocialFragment extends Fragment {

    /**
     * Keeping the address in the arguments rather than a field means it survives when the system
     * recreates the fragment.
     */
    public static SocialFragment newInstance(String url) {
        SocialFragment fragment = new SocialFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is built each time the view is created, so the page loads again whenever
        // the fragment's view is recreated.
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the view rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
