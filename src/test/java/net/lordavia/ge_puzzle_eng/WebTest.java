/*
 * Drives the home screen's web pages and purchase popups under Robolectric, then checks the URLs
 * loaded, the answers from the JavaScript bridges and the activities started. Each test starts
 * MainActivity or a popup through Host and waits with Host.idleUntil for the pager to create the
 * fragment it needs. It then calls bridge methods by reflection through js, the way a page's
 * script would. Started activities are read with started, which takes intents off the application
 * shadow's queue until one matches. Purchases are simulated by calling
 * billingModule.onProductPurchased directly and then reading the application's purchase map.
 */
package net.lordavia.ge_puzzle_eng;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.view.FragmentCoupon;
import net.lordavia.ge_puzzle_eng.view.FragmentMoreApps;
import net.lordavia.ge_puzzle_eng.view.FragmentNotice;
import net.lordavia.ge_puzzle_eng.view.FragmentShop;
import net.lordavia.ge_puzzle_eng.view.popup.PopupConfirmActivity;
import net.lordavia.ge_puzzle_eng.view.popup.PopupPurchaseActivity;
import net.lordavia.ge_puzzle_eng.view.popup.PopupShopCompleteActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Predicate;

/** The web pages of the home screen (more apps, coupon, notice, shop) and buying from the popups. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Appears verbatim as device_id in the expected coupon and shop URLs, so changing it means
     * changing those strings too.
     */
    private static final String DEVICE = "00000000-1111-2222-3333-444444444444";
    private GlovalVariavles app;

    @Before
    public void setUp() {
        Host.prepare();
        app = (GlovalVariavles) RuntimeEnvironment.getApplication();
        app.setDeviceId(DEVICE);
        app.setUserId("player@example.com");
        app.setNationCode("US");
    }

    @Test
    public void moreAppsPageChecksInstalledAppsAndOpensLinks() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_moreapp).performClick();
        Fragment page = page(main, FragmentMoreApps.class);
        WebView web = page.getView().findViewById(R.id.webView);
        assertEquals("http://localhost:18765/web/ge_puzzle_eng/playground_index?hCode=h", shadowOf(web).getLastLoadedUrl());
        // The first wait lets the page fill appPkgArr; clearing it on the next line sets up a
        // bridge call that arrives too early, which must answer an empty JSON object.
        Host.idleUntil(() -> ReflectionHelpers.getField(page, "appPkgArr") != null);
        ReflectionHelpers.setField(page, "appPkgArr", null); // the page asks before the list arrives
        assertEquals("{}", js(web, "moreAppsInterface", "getAppsCheckList"));
        // The list is non-null again after being cleared, so something fills it again after the
        // early call.
        Host.idleUntil(() -> ReflectionHelpers.getField(page, "appPkgArr") != null);

        // The bridge maps each listed package to 1 or 0: the package under test counts as
        // installed and com.example.otherpuzzle does not.
        JSONObject apps = new JSONObject((String) js(web, "moreAppsInterface", "getAppsCheckList"));
        assertEquals(2, apps.length());
        assertEquals(1, apps.getInt("net.lordavia.ge_puzzle_eng"));
        assertEquals(0, apps.getInt("com.example.otherpuzzle"));

        String market = "market://details?id=com.example.otherpuzzle";
        // A true result means the page's client takes the market link itself instead of letting
        // the WebView load it; the ACTION_VIEW intent it starts must carry the same URI.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, market));
        // Runs main-looper work due within the next 3 seconds, so anything the client posted has
        // run before the started-activity queue is read.
        ShadowLooper.idleMainLooper(3, SECONDS);
        Intent view = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Uri.parse(market), view.getData());

        // A link whose apn names this app's own package is not opened as a link; the app is
        // launched through PushStartActivity with the launcher category instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://wnr5m.app.goo.gl/?apn=net.lordavia.ge_puzzle_eng"));
        ShadowLooper.idleMainLooper(3, SECONDS);
        Intent launch = started(i -> i.getComponent() != null && i.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(PushStartActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void couponPageShowsToastAndReloadsHome() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_coupon).performClick();
        WebView web = page(main, FragmentCoupon.class).getView().findViewById(R.id.webView);
        assertEquals("http://localhost:18765/web/ge_puzzle_eng/coupon_index?device_id=" + DEVICE, shadowOf(web).getLastLoadedUrl());

        // The toast text comes straight from the script's argument; ShadowToast keeps the latest
        // one shown.
        js(web, "couponInterface", "showCouponToast", "Coupon accepted");
        assertEquals("Coupon accepted", ShadowToast.getTextOfLatestToast());
        // The reload is recognised only by the reload=true extra on the intent, which must target
        // MainActivity.
        js(web, "couponInterface", "reloadHomeListContents");
        Intent reload = started(i -> i.getBooleanExtra("reload", false));
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
    }

    @Test
    public void noticePageLoads() {
        MainActivity main = home();
        main.findViewById(R.id.btn_notice).performClick();
        WebView web = page(main, FragmentNotice.class).getView().findViewById(R.id.webView);
        assertEquals("http://localhost:18765/web/ge_puzzle_eng/notice_index", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shopPageBuysAndCompletedPurchaseReturnsToShop() throws Exception {
        FragmentShop shop = (FragmentShop) page(startShop(), FragmentShop.class);
        WebView web = shop.getView().findViewById(R.id.webView);
        assertEquals("http://localhost:18765/web/ge_puzzle_eng/shop_index?device_id=" + DEVICE
                + "&nationCode=US&userId=player@example.com&hCode=h", shadowOf(web).getLastLoadedUrl());

        // buyItem registers this fragment with the application, and after the looper runs the item
        // is still -1, because no purchase has completed yet.
        js(web, "storeInterface", "buyItem", "allinonepack");
        assertSame(shop, app.getFragmentShop());
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("-1", app.getPurchaseMap().get("allinonepack"));

        // Completing the purchase with null details starts PopupShopCompleteActivity; once
        // started, that popup returns to MainActivity with fgNum 4, the same value startShop uses
        // to open the shop, and finishes.
        app.billingModule.onProductPurchased("allinonepack", null);
        Intent done = started(i -> i.getComponent().getClassName().equals(PopupShopCompleteActivity.class.getName()));
        Activity popup = Host.start(PopupShopCompleteActivity.class, done);
        Intent back = started(i -> i.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertEquals(4, back.getIntExtra("fgNum", 0));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupsBuyAndReturnHomeOnOkOrClose() {
        Intent offer = Host.intent(PopupPurchaseActivity.class).putExtra("contId", "pack_castle")
                .putExtra("allContId", "allinonepack").putExtra("packImgSeq", "401").putExtra("allImgSeq", "420");
        PopupPurchaseActivity purchase = Host.start(PopupPurchaseActivity.class, offer);
        // Both buy buttons are clicked on one popup, then RESULT_OK arrives for request code
        // 32459, after which the popup must reload home and finish.
        Host.clickable(purchase.getWindow().getDecorView(), "onClickBuySingle").performClick();
        Host.clickable(purchase.getWindow().getDecorView(), "onClickBuyPackage").performClick();
        purchase.onActivityResult(32459, Activity.RESULT_OK, null);
        assertReloadsHome(purchase);
        // A fresh popup is started because the first one is already finishing.
        PopupPurchaseActivity cancelled = Host.start(PopupPurchaseActivity.class, offer);
        Host.clickable(cancelled.getWindow().getDecorView(), "onClickCancel").performClick();
        assertTrue(cancelled.isFinishing());

        PopupConfirmActivity confirm = Host.start(PopupConfirmActivity.class, Host.intent(PopupConfirmActivity.class));
        Host.clickable(confirm.getWindow().getDecorView(), "onClickYes").performClick();
        confirm.onActivityResult(32459, Activity.RESULT_OK, null);
        assertReloadsHome(confirm);
        PopupConfirmActivity no = Host.start(PopupConfirmActivity.class, Host.intent(PopupConfirmActivity.class));
        Host.clickable(no.getWindow().getDecorView(), "onClickNo").performClick();
        assertTrue(no.isFinishing());
    }

    @Test
    public void checkPurchaseHistoryAnswersAllInOneFreepassOrStoredState() throws Exception {
        WebView web = page(startShop(), FragmentShop.class).getView().findViewById(R.id.webView);
        // Worked case: before any purchase remove_ads answers -1; after freepass1 it answers 0
        // while the map still holds -1, so the bridge derives that answer from the free pass, not
        // from the map.
        assertEquals("-1", js(web, "storeInterface", "checkPurchaseHistory", "remove_ads"));
        app.billingModule.onProductPurchased("freepass1", null);
        assertEquals("0", js(web, "storeInterface", "checkPurchaseHistory", "freepass1"));
        assertEquals("-1", app.getPurchaseMap().get("remove_ads"));
        assertEquals("0", js(web, "storeInterface", "checkPurchaseHistory", "remove_ads"));
        // After allinonepack the bridge answers A even for piece25, which was never bought on its
        // own.
        app.billingModule.onProductPurchased("allinonepack", null);
        assertEquals("A", js(web, "storeInterface", "checkPurchaseHistory", "piece25"));
    }

    /** The shop page asks for each product in its own order; after a free pass, remove_ads is owned. */
    @Test
    public void shopPageShowsRemoveAdsOwnedAfterAFreePass() throws Exception {
        WebView web = page(startShop(), FragmentShop.class).getView().findViewById(R.id.webView);
        app.billingModule.onProductPurchased("freepass1", null);
        // Fetches the shop page's HTML over HTTP from the URL the WebView last loaded, then asks
        // the bridge about each id in the page's own order; for example, var ids = ['a', 'b']
        // gives the ids a and b once quotes are stripped and the list is split on commas.
        String html = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), UTF_8);
        Matcher ids = Pattern.compile("var ids = \\[(.*?)\\]").matcher(html);
        assertTrue(ids.find());
        Map<String, Object> answers = new HashMap<>();
        for (String id : ids.group(1).replace("'", "").split(",\\s*")) {
            answers.put(id, js(web, "storeInterface", "checkPurchaseHistory", id));
        }
        assertEquals("0", answers.get("freepass1"));
        assertEquals("0", answers.get("remove_ads"));
    }

    @Test
    public void billingAnswersUnpaidUntilAPurchaseCompletes() {
        MainActivity main = Host.start(MainActivity.class, Host.intent(MainActivity.class));
        // With nothing bought, the billing object refuses the purchase and knows no price, so only
        // onProductPurchased moves a product away from -1.
        assertFalse(app.billingModule.bp.purchase(main, "piece25"));
        assertNull(main.getPrice("piece25"));
        for (String id : new String[] {"piece25", "allinonepack", "freepass1", "remove_ads"}) {
            assertEquals(id, "-1", app.getPurchaseMap().get(id));
        }
        assertEquals("N", app.getPiece25());

        // Buying piece25 flips getPiece25 from N to Y but leaves getAllInOneCode null; only
        // allinonepack sets that to Y.
        app.billingModule.onProductPurchased("piece25", null);
        assertEquals("0", app.getPurchaseMap().get("piece25"));
        assertEquals("Y", app.getPiece25());
        assertNull(app.getAllInOneCode());
        app.billingModule.onProductPurchased("allinonepack", null);
        assertEquals("0", app.getPurchaseMap().get("allinonepack"));
        assertEquals("Y", app.getAllInOneCode());
    }

    /** MainActivity once its home list is up and the loading dialog gone, so that a user can tap. */
    private static MainActivity home() {
        MainActivity main = Host.start(MainActivity.class, Host.intent(MainActivity.class));
        // main_img becoming GONE is the signal that loading has finished; idleUntil keeps running
        // the looper until it holds.
        Host.idleUntil(() -> main.findViewById(R.id.main_img).getVisibility() == View.GONE);
        return main;
    }

    private MainActivity startShop() {
        // fgNum 4 opens MainActivity on the shop page, which the FragmentShop lookups in the shop
        // tests depend on.
        return Host.start(MainActivity.class, Host.intent(MainActivity.class).putExtra("fgNum", 4));
    }

    private void assertReloadsHome(Activity popup) {
        // The first MainActivity intent is taken whatever its extras are, and it must then carry
        // reload=true.
        Intent home = started(i -> i.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertTrue(home.getBooleanExtra("reload", false));
        assertTrue(popup.isFinishing());
    }

    /** The pager's fragment of that class, once the pager has made it. */
    private static Fragment page(MainActivity main, Class<? extends Fragment> type) {
        // The one-element array lets the lambda record the fragment it finds, since a lambda may
        // only capture effectively final locals; the condition both searches for the fragment and
        // stores it.
        Fragment[] found = {null};
        Host.idleUntil(() -> (found[0] = main.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Calls a method of the page's JavaScript bridge, as the page's script does. */
    private static Object js(WebView web, String bridge, String method, Object... args) throws Exception {
        // Looks up the object registered under the bridge name, then invokes the first public
        // method with that name. Overloads are not told apart, and args must match that method's
        // parameters or invoke throws.
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // getMethods lists only public methods, but a public method declared in a class
                // that is not public may still need setAccessible before it can be invoked.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // An unknown method name fails the test with bridge.method as the message.
        throw new AssertionError(bridge + "." + method);
    }

    /** The first activity started (in any order) that matches, skipping the others. */
    private Intent started(Predicate<Intent> match) {
        Intent[] found = {null};
        Host.idleUntil(() -> {
            // Each pass drains the queue until a match turns up; every intent skipped on the way
            // is removed for good, so later calls cannot see it.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (match.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
