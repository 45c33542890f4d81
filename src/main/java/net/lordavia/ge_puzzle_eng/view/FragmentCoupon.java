/*
 * Shows the web service's coupon page in a WebView, with this device's id in the query, and
 * bridges the page to native code. Page alerts become native dialogs. The page's script can call
 * couponInterface to show a toast, or to ask for a reload that reaches the main thread through a
 * Handler and restarts MainActivity. onCreateView must run first, because onActivityCreated uses
 * the WebView and global state it stores.
 */
package net.lordavia.ge_puzzle_eng.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.lordavia.ge_puzzle_eng.MainActivity;
import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;

import org.json.JSONArray;

public class FragmentCoupon extends Fragment {
    View view;
    GlovalVariavles mGlovalVariavles;
    JSONArray appPkgArr;
    WebView webView;
    WebSettings settings;
    FragmentMain fragmentMain;

    public FragmentCoupon() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_coupon, container, false);
        webView = view.findViewById(R.id.webView);

        mGlovalVariavles = (GlovalVariavles) getActivity().getApplication();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        webView.loadUrl(EndPoints.WEBVIEW_URL + EndPoints.PACKAGE + "/coupon_index?device_id=" + mGlovalVariavles.getDeviceId_2());

        // Created in onActivityCreated, so it is bound to the main thread's looper, and
        // handleMessage runs there even when the message comes from a worker thread. The message
        // content is ignored; any message triggers the reload.
        Handler msgHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                //Activity 새로고침
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("reload", true);
                // With CLEAR_TOP, an existing MainActivity in the task is brought back and the
                // activities above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        };

        // loadUrl returns before the page loads, so JavaScript and the bridge are in place by the
        // time the page's script runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebClient());
        webView.addJavascriptInterface(new CouponInterface(msgHandler), "couponInterface");
    }

    private class WebClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result){
            new AlertDialog.Builder(view.getContext()).setTitle("Go East! Puzzle").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
            // The alert is confirmed at once, so the page's script carries on without waiting for
            // the dialog's OK button, which does nothing.
            result.confirm();
            return true;
        }
    }

    private class CouponInterface {
        Handler handler;

        //생성자
        CouponInterface(Handler handler) {
            this.handler = handler;
        }

        @JavascriptInterface
        public void showCouponToast(String toast) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void reloadHomeListContents() {
            // Bridge methods are called off the main thread. The message goes through the handler
            // so that startActivity runs on the main thread.
            new Thread() {
                public void run() {
                    Message message = handler.obtainMessage();
                    handler.sendMessage(message);
                }
            }.start();
        }
    }
}
