/*
 * Runs MainActivity under Robolectric against the server data Host sets up, checking the home
 * list, promo popup, pack choice, pack card pager and bottom navigation. Each test reads the same
 * GlovalVariavles instance the activities use, so it can set state before home() and inspect it
 * afterwards. The helpers wait for the list and then drain the serial AsyncTask queue and the main
 * looper, so image loads finish before the assertions. tearDown drains again so that queued work
 * does not run into the next test. Started activities are read with getNextStartedActivity, which
 * removes them, so a later null means nothing new was started.
 */
package net.lordavia.ge_puzzle_eng;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.view.FragmentCoupon;
import net.lordavia.ge_puzzle_eng.view.FragmentMain;
import net.lordavia.ge_puzzle_eng.view.FragmentMainPack;
import net.lordavia.ge_puzzle_eng.view.FragmentMoreApps;
import net.lordavia.ge_puzzle_eng.view.FragmentNotice;
import net.lordavia.ge_puzzle_eng.view.popup.PopupActivity;
import net.lordavia.ge_puzzle_eng.view.popup.PopupPurchaseActivity;
import net.lordavia.ge_puzzle_eng.view.puzzle.PuzzleSelectActivity;
import net.lordavia.ge_puzzle_eng.view.recyclerview.MainPackAdapter;
import net.lordavia.ge_puzzle_eng.viewpager.HomeActivityPagerAdapter;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Home list, promo popup, pack choice, pack pager, bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The application object shared with the activities under test.
     */
    GlovalVariavles app;
    ActivityController<MainActivity> ctl;
    MainActivity main;
    /**
     * The home list. It is looked up again after backHome because the home page's view is rebuilt.
     */
    RecyclerView list;

    @Before
    public void setUp() {
        Host.prepare();
        app = (GlovalVariavles) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        drainTasks();
    }

    /** AsyncTasks run one by one on the serial executor; waits for those queued so far. */
    static void drainTasks() throws Exception {
        // A no-op task queued behind all earlier ones. The serial executor runs tasks one at a
        // time in order, so when this one finishes, all earlier tasks have finished too.
        FutureTask<Object> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // Throws TimeoutException after 10 seconds instead of waiting forever.
        done.get(10, TimeUnit.SECONDS);
        // Runs the results that the tasks posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Starts MainActivity, waits for the home list and returns the promo popup it opens. */
    Intent home() throws Exception {
        // setup() takes the activity through create, start and resume.
        ctl = Robolectric.buildActivity(MainActivity.class, Host.intent(MainActivity.class)).setup();
        main = ctl.get();
        list = main.findViewById(R.id.mainPackList);
        // First waits for a bound, non-empty list, then for the promo popup that starts once the
        // content list has arrived.
        Host.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        drainTasks();
        // Reading the popup intent removes it, so a test's later checks begin with nothing
        // pending.
        return shadowOf(main).getNextStartedActivity();
    }

    View packImg(int position) {
        // A position off the screen has no view holder until it is scrolled into view.
        list.scrollToPosition(position);
        Host.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.packImg);
    }

    void tapPack(int position) {
        packImg(position).performClick();
        // Runs the work the click posted before the test checks its effects.
        ShadowLooper.idleMainLooper();
    }

    ViewPager pager() {
        return main.findViewById(R.id.mainPager);
    }

    View packPage() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The pack page is found by its type, not by its index, and the method throws if it
            // has not been built.
            if (f instanceof FragmentMainPack) return f.getView();
        }
        throw new AssertionError("no pack page");
    }

    /** The pack page's cards, once that many are up. */
    ViewPager cards(int count) {
        ViewPager cards = packPage().findViewById(R.id.viewPager);
        // A ViewPager's children are its page views, so a matching count means that many cards are
        // built.
        Host.idleUntil(() -> cards.getAdapter() != null && cards.getChildCount() == count);
        return cards;
    }

    /** Taps Home and waits for the rebuilt home list. */
    void backHome() throws Exception {
        // The click goes through changeFragment to page 0, which rebuilds the home list.
        main.findViewById(R.id.btn_home).performClick();
        ShadowLooper.idleMainLooper();
        list = main.findViewById(R.id.mainPackList);
        Host.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        drainTasks();
    }

    static int width(View image) {
        // The casts assume an ImageView holding a BitmapDrawable; any other view or drawable
        // throws.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void homeListShowsTheServersGamePacks() throws Exception {
        // Set to "Y" beforehand, so the "N" asserted later shows that loading the home list
        // overwrote it from the server's list.
        app.setAdPermission("Y");
        Intent popup = home();
        assertTrue(list.getAdapter() instanceof MainPackAdapter);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        // 400 is the width of the downloaded pack image, which the cached-thumbnail test sets
        // against a 40-pixel cached file.
        assertEquals(400, width(packImg(0)));
        assertEquals(View.GONE, main.findViewById(R.id.main_img).getVisibility());
        assertEquals("N", app.getAdPermission());
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // The promo values come from the content list: image seq 900 and link "moreapps".
        assertEquals(900, popup.getIntExtra("imgSeq", 0));
        assertEquals("moreapps", popup.getStringExtra("linkUrl"));
    }

    @Test
    public void thumbnailsComeFromTheFileCacheAndOnlyGamePackImagesAreCached() throws Exception {
        // A 40×30 PNG saved under pack 0's thumbnail name makes the list use the cache. Pack 1 has
        // no cached file and shows the 400-wide download.
        try (FileOutputStream out = app.openFileOutput("111_thumb.png", 0)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        home();
        assertEquals(40, width(packImg(0)));
        assertEquals(400, width(packImg(1)));
        TreeSet<String> cached = new TreeSet<>();
        // Strips the suffix so that only the seqs are compared.
        for (String name : app.getFilesDir().list()) {
            if (name.endsWith("_thumb.png")) cached.add(name.replace("_thumb.png", ""));
        }
        // Thumbnails of the three G packs, their pack images, and only the first positive shop seq.
        assertEquals(new TreeSet<>(Arrays.asList("111", "311", "411", "101", "301", "320", "401")), cached);
    }

    @Test
    public void promoPopupShowsItsImageAndOpensItsLink() throws Exception {
        Intent promo = home();
        PopupActivity popup = Host.start(PopupActivity.class, promo);
        ImageView image = popup.findViewById(R.id.image_popup);
        Host.idleUntil(() -> image.getDrawable() != null);
        assertEquals(400, width(image));
        // The "moreapps" link opens MainActivity with moreapps "Y" instead of a browser.
        image.performClick();
        Intent more = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("Y", more.getStringExtra("moreapps"));
        // onNewIntent passes the intent to showPageOf, which selects page 1.
        ctl.newIntent(more); // CLEAR_TOP | SINGLE_TOP: the MainActivity below gets it
        assertEquals(1, pager().getCurrentItem());

        // A copy of the promo intent with a web link in place of "moreapps".
        PopupActivity linked = Host.start(PopupActivity.class, new Intent(promo).putExtra("linkUrl", "www.lordavia.net"));
        linked.findViewById(R.id.image_popup).performClick();
        Intent view = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.lordavia.net", view.getDataString());
        Host.clickable(linked.getWindow().getDecorView(), "onClickCancel").performClick();
        assertTrue(linked.isFinishing());
    }

    @Test
    public void lockedPackOffersPurchaseAndPlayablePackOpensItsPage() throws Exception {
        home();
        // Position 2 is the locked pack.
        tapPack(2);
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("pack_castle", buy.getStringExtra("contId"));
        assertEquals("allinonepack", buy.getStringExtra("allContId"));
        // The test has no store listing, so both price extras are missing.
        assertNull(buy.getStringExtra("contPrice"));
        assertNull(buy.getStringExtra("allContIdPrice"));
        assertEquals("401", buy.getStringExtra("packImgSeq"));
        assertEquals("420", buy.getStringExtra("allImgSeq"));
        // Tapping a locked pack leaves the pager on the home page.
        assertEquals(0, pager().getCurrentItem());

        tapPack(1);
        // A playable pack starts no activity; it fills the file seqs and switches to pack page 5.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, app.getCurPackId());
        assertEquals(Arrays.asList(3011, 3012, 3013, 3014), app.getArrayFileSeq());
        assertEquals(5, pager().getCurrentItem());
    }

    @Test
    public void allInOneOwnerPlaysTheLockedPack() throws Exception {
        // Marks allinonepack as owned through the billing callback before the home list loads. The
        // details argument is not read, and with no shop fragment set no shop callback runs.
        app.billingModule.onProductPurchased("allinonepack", null);
        home();
        tapPack(2);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The locked pack now plays and loads its two file seqs.
        assertEquals(Arrays.asList(4011, 4012), app.getArrayFileSeq());
        assertEquals(5, pager().getCurrentItem());
    }

    @Test
    public void packPagerShowsOneCardPerFileAndOpensTheTappedCard() throws Exception {
        home();
        tapPack(1);
        View page = packPage();
        ViewPager cards = cards(4);
        assertEquals(4, cards.getAdapter().getCount());
        for (int i = 0; i < 4; i++) assertEquals(400, width(cards.getChildAt(i).findViewById(R.id.cardViewImage)));
        // The banner shows because the ad permission is still the default "N".
        assertEquals(View.VISIBLE, page.findViewById(R.id.adView1).getVisibility());

        View left = page.findViewById(R.id.arrow_left);
        View right = page.findViewById(R.id.arrow_right);
        // The left arrow is hidden on the first card and the right arrow on the last; from card 2
        // both show.
        assertEquals(View.INVISIBLE, left.getVisibility());
        for (int i = 0; i < 3; i++) right.performClick();
        assertEquals(3, cards.getCurrentItem());
        assertEquals(View.INVISIBLE, right.getVisibility());
        left.performClick();
        assertEquals(2, cards.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        cards.getChildAt(2).findViewById(R.id.cardViewImage).performClick(); // pages are added 0..3
        Intent select = shadowOf(main).getNextStartedActivity();
        assertEquals(PuzzleSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(2, select.getIntExtra("position", -1));
    }

    @Test
    public void samePackChosenAgainAfterHomeShowsItsCards() throws Exception {
        home();
        tapPack(1);
        cards(4);
        backHome();
        tapPack(1);
        // Four seqs, not eight, because the list is cleared before it is refilled.
        assertEquals(Arrays.asList(3011, 3012, 3013, 3014), app.getArrayFileSeq());
        cards(4);
    }

    @Test
    public void oneCardPackShowsNoArrows() throws Exception {
        home();
        // What MainPackAdapter does for a pack with one file seq.
        app.clearContFileSeq();
        app.addContFileSeq(5001);
        // refresh rebuilds the pack page if it exists. changeFragment with the list, which is not
        // a bottom button, falls to the default case and selects page 5.
        main.refresh(5);
        main.changeFragment(list);
        cards(1);
        assertEquals(View.INVISIBLE, packPage().findViewById(R.id.arrow_left).getVisibility());
        assertEquals(View.INVISIBLE, packPage().findViewById(R.id.arrow_right).getVisibility());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void recycledRowShowsItsOwnPacksState() throws Exception {
        home();
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder is bound to two positions in turn, as recycling does, so binding must reset
        // the badge and the padding.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        ImageView badge = row.itemView.findViewById(R.id.btn_play_now);
        adapter.bindViewHolder(row, 2); // the locked, last pack
        assertEquals(R.drawable.btn_get_now, shadowOf(badge.getDrawable()).getCreatedFromResId());
        // The last, locked row gets 45 pixels of right padding, and binding position 0 sets it
        // back to 0.
        assertEquals(45, row.itemView.getPaddingRight());
        adapter.bindViewHolder(row, 0);
        assertEquals(R.drawable.btn_play, shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals(0, row.itemView.getPaddingRight());
    }

    @Test
    public void promoPopupOpensOncePerStart() throws Exception {
        home();
        main.findViewById(R.id.btn_coupon).performClick(); // the home page is dropped
        backHome();
        // popupShown is still true from the first build, so the rebuilt home list starts no second
        // popup.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void adFreeUserGetsNoPackBanner() throws Exception {
        app.setUserId("adfree-player"); // the server's list says adFreeFl "Y" for this user
        home();
        assertEquals("Y", app.getAdPermission());
        tapPack(0);
        // With adPermission "Y", the pack page hides its banner.
        assertEquals(View.GONE, packPage().findViewById(R.id.adView1).getVisibility());
    }

    @Test
    public void bottomButtonsSwitchPagesAndTheChoiceSurvivesRecreation() throws Exception {
        home();
        int[] ids = {R.id.btn_home, R.id.btn_moreapp, R.id.btn_coupon, R.id.btn_notice};
        int[] on = {R.drawable.btn_home_h, R.drawable.btn_moreapp_h, R.drawable.btn_coupon_h, R.drawable.btn_info_h};
        int[] off = {R.drawable.btn_home1, R.drawable.btn_moreapp1, R.drawable.btn_coupon1, R.drawable.btn_info1};
        Class<?>[] type = {FragmentMain.class, FragmentMoreApps.class, FragmentCoupon.class, FragmentNotice.class};
        // The sequence ends on page 2, which the recreation below must keep. Each step also checks
        // that only the chosen button is lit.
        for (int page : new int[] {1, 2, 3, 0, 2}) {
            main.findViewById(ids[page]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(page, pager().getCurrentItem());
            assertTrue(type[page].isInstance(((HomeActivityPagerAdapter) pager().getAdapter()).getFragment(page)));
            for (int b = 0; b < 4; b++) assertEquals(b == page ? on[b] : off[b], drawableRes(ids[b]));
        }
        // recreate saves and restores the instance state, so "temp_idx" 2 brings back the coupon
        // page and its lit button.
        main = ctl.recreate().get();
        assertEquals(2, pager().getCurrentItem());
        assertEquals(on[2], drawableRes(R.id.btn_coupon));
        assertEquals(off[0], drawableRes(R.id.btn_home));
    }

    int drawableRes(int id) {
        // Reads, through the Robolectric shadow, the resource id that the button's drawable was
        // created from.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
