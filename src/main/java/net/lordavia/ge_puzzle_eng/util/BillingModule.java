package net.lordavia.ge_puzzle_eng.util;

import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.view.FragmentShop;

/**
 * Google Play billing. A purchase or a restore marks the product owned in the purchase map.
 */
public class BillingModule implements BillingProcessor.IBillingHandler {
    // The Play licence key is not part of this app's code. This placeholder is no key: with it the
    // library's signature check stays on and refuses every purchase it is handed.
    private static final String LICENSE_KEY = "NO_LICENCE_KEY";
    // Every product id the screens ask about.
    private static final String[] PRODUCTS = {"piece25", "allinonepack", "freepass1", "remove_ads"};

    public BillingProcessor bp;
    GlovalVariavles mGlovalVariavles;

    public BillingModule(GlovalVariavles glovalVariavles) {
        mGlovalVariavles = glovalVariavles;
        for (String productId : PRODUCTS) {
            mGlovalVariavles.getPurchaseMap().put(productId, "-1");
        }
        bp = new BillingProcessor(glovalVariavles, LICENSE_KEY, this);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        setOwned(productId);
        FragmentShop fragmentShop = mGlovalVariavles.getFragmentShop();
        if (fragmentShop != null) {
            fragmentShop.purchaseComplete();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        for (String productId : bp.listOwnedProducts()) {
            setOwned(productId);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.e("billing", "error " + errorCode, error);
    }

    @Override
    public void onBillingInitialized() {
        bp.loadOwnedPurchasesFromGoogle();
        onPurchaseHistoryRestored();
    }

    // "0" is Google Play's purchased state.
    private void setOwned(String productId) {
        mGlovalVariavles.getPurchaseMap().put(productId, "0");
        if (productId.equals("piece25")) {
            mGlovalVariavles.setPiece25("Y");
        } else if (productId.equals("allinonepack")) {
            mGlovalVariavles.setAllInOneCode("Y");
        }
    }
}
