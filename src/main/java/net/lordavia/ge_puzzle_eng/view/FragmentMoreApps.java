/*
 * Shows a web page of other apps in a WebView and tells the page which of the listed packages are
 * installed on the device. The page calls getAppsCheckList through the JavaScript bridge, which
 * reads appPkgArr; fetchContent fills that list later from an asynchronous Retrofit request. A
 * fetch starts when the WebView is first set up, again whenever a page starts loading, and again
 * on every bridge call, so each answer uses whatever list arrived before it. Link taps are
 * intercepted: each shows the loading indicator and, after two seconds, opens an app, a store link
 * or an outside viewer instead of navigating inside the WebView.
 */
package net.lordavia.ge_puzzle_eng.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.api.AppService;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.util.helper.LoadingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FragmentMoreApps extends Fragment {
    /**
     * The Application object, cast to this type, supplies the shared start state, delay time and
     * analytics used below.
     */
    GlovalVariavles mGlovalVariavles;
    WebView webView;
    WebSettings settings;
    View view;
    // Written on the main thread, read on the page's bridge thread.
    volatile JSONArray appPkgArr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_moreapps, container, false);
        webView = view.findViewById(R.id.webView);

        // The cast needs the app's Application class to be GlovalVariavles; any other class throws
        // ClassCastException here.
        mGlovalVariavles = (GlovalVariavles) getActivity().getApplication();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bridge and client are attached before initializeWebView loads the page, so the first
        // page can already call moreAppsInterface and its links are already intercepted.
        webView.addJavascriptInterface(new MoreAppsInterface(), "moreAppsInterface");
        webView.setWebViewClient(new WebviewClient());
        initializeWebView(webView);
    }

    public void initializeWebView(WebView webView) {
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page address is the web endpoint plus the package constant and a fixed hCode=h
        // query.
        webView.loadUrl(EndPoints.WEBVIEW_URL + EndPoints.PACKAGE + "/playground_index?hCode=h");

        // The request finishes later, so a bridge call made before the response arrives sees a
        // null list and returns "{}".
        fetchContent();
    }

    @Override
    public void onResume() {
        // The loading indicator is hidden here only when this is not the first start and the delay
        // time is below 1; otherwise it stays up for other code to hide.
        if(!mGlovalVariavles.getFirstStart().equals("Y") && mGlovalVariavles.getDelayTime()<1){
            LoadingHelper.progressOFF();
        }
        super.onResume();
    }

    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Shown for every intercepted link; it is hidden by onResume when the user comes back
            // to this screen.
            LoadingHelper.progressON(getActivity(), "");

            // Links with this prefix are app-open links: the URL is parsed as an intent URI and
            // its "apn" query parameter names the package to launch.
            if (url != null && url.startsWith("https://wnr5m")){
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                    String apn = intent.getData().getQueryParameter("apn");
                    Intent launchIntent =  getActivity().getPackageManager().getLaunchIntentForPackage(apn);

                    /* 프로모션코드 분석용 */
                    Bundle params = new Bundle();
                    params.putString("source",apn);
                    // The package name is logged as the "source" of a dynamic_link_app_open
                    // analytics event.
                    mGlovalVariavles.getmFirebaseAnalytics().logEvent("dynamic_link_app_open", params);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The launch waits 2000 ms; returning true stops the WebView from loading the
                    // link itself.
                    new Handler().postDelayed(() -> startActivity(launchIntent), 2000);
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    // On any exception while parsing or launching, false lets the WebView load the
                    // link as a normal page.
                    return false;
                }
	        } else if (url != null && url.startsWith("market://")) {
                // Store links are handed to whatever app handles ACTION_VIEW for that URI, after
                // the same 2000 ms delay.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                new Handler().postDelayed(() -> getContext().startActivity(intent), 2000);
                return true;
            } else {
                // Every other URL, ordinary web links included, also leaves the WebView, so this
                // page never navigates in place.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                new Handler().postDelayed(() -> {
                    getContext().startActivity(intent);
                }, 2000);

                return  true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Each page start requests the package list again, so the bridge sees a list fetched
            // for the current page.
            fetchContent();
        }
    }

    private class MoreAppsInterface {
        @JavascriptInterface
        public String getAppsCheckList() {

            // Starts a new fetch for later calls; the loop below uses the list from an earlier
            // response, because this request has not finished yet.
            fetchContent();

            // Maps each package name to 1 if installed and 0 if not; for example, a list holding
            // "a.b" and "c.d" with only "a.b" installed gives {"a.b":1,"c.d":0}.
            Map resultMap = new HashMap();
            PackageManager packageManager = getActivity().getPackageManager();

            // Before the package list has arrived, no app is listed.
            for(int i=0; appPkgArr != null && i < appPkgArr.length(); i++) {
                JSONObject pkgObj = null;
                String appName = null;
                try {
                    // Each element is re-parsed from its string form and must carry an "appPkg"
                    // key.
                    pkgObj = new JSONObject(appPkgArr.get(i).toString());
                    appName = pkgObj.getString("appPkg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which selects the 0 entry.
                    packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
                    resultMap.put(appName, 1);
                } catch (PackageManager.NameNotFoundException e) {
                    /* 패키지가 없어서 에러.. */
                    resultMap.put(appName, 0);
                }
            }

            JSONObject jsonObject = new JSONObject(resultMap);
            return jsonObject.toString();
        }
    }

    private void fetchContent() {
        // A new Retrofit client is built on every call, using API_URL as the base and Gson to
        // decode the body into a map.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPoints.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        AppService appService = retrofit.create(AppService.class);

        Call<Map<String, Object>> call = appService.fetchPackageList(EndPoints.PACKAGE);
        // enqueue sends the request in the background, and on Android Retrofit delivers the
        // callbacks on the main thread.
        call.enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                try{

                    // The "result" field's string form, with every space removed, is parsed as a
                    // JSON array; if any step fails, the old list stays in place.
                    appPkgArr = new JSONArray(response.body().get("result").toString().replace(" ",""));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                // A failed request is only logged, and appPkgArr keeps its previous value.
                t.printStackTrace();
            }
        });

    }

}
