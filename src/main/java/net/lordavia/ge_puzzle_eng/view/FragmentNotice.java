/*
 * Shows the notice page in a WebView. onCreateView inflates the layout and finds the WebView; once
 * the activity is created, initializeWebView turns on JavaScript and loads the notice address.
 */
package net.lordavia.ge_puzzle_eng.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;

public class FragmentNotice extends Fragment {
    WebView webView;
    WebSettings settings;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notice, container, false);
        webView = view.findViewById(R.id.webView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The page loads once each time the view is created, because onActivityCreated runs after
        // onCreateView.
        initializeWebView(webView);
    }

    public void initializeWebView(WebView webView) {
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The notice address is the web endpoint plus the package constant.
        webView.loadUrl(EndPoints.WEBVIEW_URL + EndPoints.PACKAGE + "/notice_index");
    }
}
