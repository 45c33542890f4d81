/*
 * Hosts the in-app shop page in a WebView and connects it to billing through the shared
 * application object. The page calls buyItem to start a purchase and checkPurchaseHistory to read
 * a product's state from the shared purchase map. buyItem stores this fragment in the application
 * object, purchaseComplete opens the completion popup, and onActivityResult passes results back to
 * the billing processor. A WebChromeClient hides the loading indicator three seconds after the
 * page reports full progress.
 */
package net.lordavia.ge_puzzle_eng.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.util.helper.LoadingHelper;
import net.lordavia.ge_puzzle_eng.view.popup.PopupShopCompleteActivity;

import org.json.JSONArray;

public class FragmentShop extends Fragment {
    WebView webView;
    WebSettings settings;
    View view;
    Context ct;
    GlovalVariavles mGlovalVariavles;
    JSONArray appPkgArr;
    FragmentShop mFragment;
    /**
     * Only ever set to 1, by checkPurchaseHistory, so once set it stays set for the life of this
     * fragment instance.
     */
    int isFreepass1_Fl = 0;
    Handler handler;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_shop, container, false);
        webView = view.findViewById(R.id.webView);

        // Taken from the container, so the fragment must be inflated into a non-null parent.
        ct = container.getContext();
        mGlovalVariavles = (GlovalVariavles) getActivity().getApplication();
        // Kept so the bridge's inner class can hand this fragment to the application object.
        mFragment = this;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        webView.addJavascriptInterface(new StoreInterface(), "storeInterface");
        // The class used here is a WebChromeClient, so it only reports progress; link loading is
        // not intercepted.
        webView.setWebChromeClient(new WebviewClient());
        initializeWebView(webView);
    }

    public void initializeWebView(WebView webView) {
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Device id, nation code and user id from the application object are appended to the query
        // as they are, without URL encoding.
        webView.loadUrl(EndPoints.WEBVIEW_URL + EndPoints.PACKAGE + "/shop_index?device_id="+mGlovalVariavles.getDeviceId_2()+"&nationCode="+mGlovalVariavles.getNationCode()+"&userId="+mGlovalVariavles.getUserId_2()+"&hCode=h");
    }

    @Override
    public void onResume() {
        if(!mGlovalVariavles.getFirstStart().equals("Y") && mGlovalVariavles.getDelayTime()<1){
            LoadingHelper.progressOFF();
        }

        super.onResume();
    }

    private class StoreInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void buyItem(String product_id) {
            // Registered first so code that holds the application object can reach this fragment
            // once the purchase flow returns.
            mGlovalVariavles.setFragmentShop(mFragment);
            mGlovalVariavles.billingModule.bp.purchase(getActivity(), product_id);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String checkPurchaseHistory(String product_id) {
            String result = "0";

            // Sets the flag when the asked product is freepass1, allinonepack or piece25 and its
            // map value is "0".
            if(!mGlovalVariavles.getPurchaseMap().isEmpty() && mGlovalVariavles.getPurchaseMap().get(product_id)!=null && (product_id.equals("freepass1") ||  product_id.equals("allinonepack") || product_id.equals("piece25")) && mGlovalVariavles.getPurchaseMap().get(product_id).toString().equals("0")){
                isFreepass1_Fl = 1;
            }

            // An allinonepack value of "0" wins over everything: every product then reports "A".
            if(!mGlovalVariavles.getPurchaseMap().isEmpty() && mGlovalVariavles.getPurchaseMap().get("allinonepack")!=null && mGlovalVariavles.getPurchaseMap().get("allinonepack").toString().equals("0")){
                result = "A";
            } else if(isFreepass1_Fl==1 && product_id.equals("remove_ads")) {
                result = "0";
            } else {
                // This branch needs an entry for product_id in the purchase map.
                result = mGlovalVariavles.getPurchaseMap().get(product_id).toString();
            }
            return result;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try
        {
            // Results other than RESULT_OK are dropped before either the billing processor or the
            // superclass sees them.
            if (resultCode != Activity.RESULT_OK)
                return;

            // The billing processor gets the result first; only results it does not handle reach
            // the superclass.
            if (!mGlovalVariavles.billingModule.bp.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void purchaseComplete() {
        // Opens the completion popup with the extra num set to 1.
        Intent intent = new Intent(ct, PopupShopCompleteActivity.class);
        intent.putExtra("num", 1);
        startActivity(intent);
    }

    private class WebviewClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A progress of 100 can be reported more than once; each report schedules its own
            // delayed hide and resets the delay time to 0, which also lets onResume hide the
            // indicator later.
            if(newProgress>=100){
                new Handler().postDelayed(() -> {
                    LoadingHelper.progressOFF();
                    mGlovalVariavles.setDelayTime(0);
                }, 3000);
            }
        }
    }

}
