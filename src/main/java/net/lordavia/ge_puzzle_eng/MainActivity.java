/*
 * Runs the home screen as a non-swipeable pager of fragment pages, switched by the bottom buttons,
 * by clicks routed through changeFragment, or by intent extras at launch and in onNewIntent. Every
 * page change goes through showPage, which stores the index in view_idx, highlights the matching
 * button and jumps the pager. view_idx and popupShown are saved across recreation. The shared
 * GlovalVariavles application supplies the content list for the promo popup and the billing
 * processor, which gets the first look at activity results. A looping background track starts in
 * onCreate, is paused and rewound in onPause and onStop, and resumes in onStart and onResume.
 */
package net.lordavia.ge_puzzle_eng;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.SkuDetails;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.models.ContentListResponse;
import net.lordavia.ge_puzzle_eng.util.helper.LoadingHelper;
import net.lordavia.ge_puzzle_eng.util.sound.SEUtils;
import net.lordavia.ge_puzzle_eng.view.popup.PopupActivity;
import net.lordavia.ge_puzzle_eng.viewpager.HomeActivityPagerAdapter;
import net.lordavia.ge_puzzle_eng.viewpager.NonSwipeableViewPager;

/**
 * Home screen. Its pager holds the pages 0 home, 1 more apps, 2 coupon, 3 notice, 4 shop and
 * 5 the chosen pack; the bottom buttons switch between the first four.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Drags are ignored, so the page changes only when code calls setCurrentItem through showPage.
     */
    NonSwipeableViewPager viewPager;
    HomeActivityPagerAdapter pagerAdapter;
    ImageView main_img;
    ImageButton btn_home;
    ImageButton btn_moreApps;
    ImageButton btn_notice;
    ImageButton btn_coupon;
    /**
     * Index of the page now shown. It is saved as "temp_idx", and changeFragment compares against
     * it to ignore clicks on the current page.
     */
    int view_idx = 0;
    // The promo popup opens once per start of this screen, not on each rebuild of the home page.
    boolean popupShown;
    GlovalVariavles mGlovalVariavles;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // The cast holds only while the application object is a GlovalVariavles.
        mGlovalVariavles = (GlovalVariavles) getApplication();
        // Makes the hardware volume keys change the music stream that the background track plays
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        main_img = findViewById(R.id.main_img);
        btn_home = findViewById(R.id.btn_home);
        btn_moreApps = findViewById(R.id.btn_moreapp);
        btn_coupon = findViewById(R.id.btn_coupon);
        btn_notice = findViewById(R.id.btn_notice);
        viewPager = findViewById(R.id.mainPager);
        pagerAdapter = new HomeActivityPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        LoadingHelper.progressON(this, "");
        // On recreation the saved page wins over the launch intent's extras, and the restored
        // popupShown keeps the promo from opening again.
        if (savedInstanceState != null) {
            popupShown = savedInstanceState.getBoolean("popupShown");
            showPage(savedInstanceState.getInt("temp_idx"));
        } else {
            // On a fresh start view_idx is 0, so the home button is lit even when no extra moves
            // the pager.
            btnStateCheck(view_idx);
            showPageOf(getIntent());
        }
        // initSound builds the player only when none exists yet.
        initSound();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this one rather than the
        // first.
        setIntent(intent);
        showPageOf(intent);
    }

    // "moreapps" = "Y" opens the more-apps page, "fgNum" the page it names; "reload" starts on home.
    private void showPageOf(Intent intent) {
        // The extras are checked in this order and the first match wins: moreapps "Y" together
        // with fgNum 4 gives page 1. With none of the three, the current page stays.
        if ("Y".equals(intent.getStringExtra("moreapps"))) {
            showPage(1);
        } else if (intent.hasExtra("fgNum")) {
            // hasExtra has already been checked, so the 0 default applies only when the extra is
            // not an int.
            showPage(intent.getIntExtra("fgNum", 0));
        } else if (intent.getBooleanExtra("reload", false)) {
            showPage(0);
        }
    }

    private void showPage(int idx) {
        view_idx = idx;
        btnStateCheck(idx);
        // Passing false jumps to the page with no scroll animation.
        viewPager.setCurrentItem(idx, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("temp_idx", view_idx);
        outState.putBoolean("popupShown", popupShown);
    }

    /**
     * The bottom buttons show their pages; any other view (a pack in the home list) shows the pack
     * page. A click on the page already shown does nothing.
     */
    public void changeFragment(View v) {
        int idx;
        switch (v.getId()) {
            case R.id.btn_home:
                idx = 0;
                break;
            case R.id.btn_moreapp:
                idx = 1;
                break;
            case R.id.btn_coupon:
                idx = 2;
                break;
            case R.id.btn_notice:
                idx = 3;
                break;
            default:
                idx = 5;
                break;
        }
        // For example, a pack click while page 5 is already shown returns here, before the click
        // sound plays.
        if (idx == view_idx) {
            return;
        }
        SEUtils.playSE(getApplicationContext(), R.raw.button_click);
        showPage(idx);
    }

    /**
     * Rebuilds the page if it is already made; otherwise it is built when it is shown.
     */
    public void refresh(int page) {
        // getItem is used only to learn the class of the page at that index; this method does not
        // add the instance it returns.
        Class<?> pageClass = pagerAdapter.getItem(page).getClass();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) {
                // Detaching and then attaching rebuilds the fragment's view.
                // commitNowAllowingStateLoss runs at once and does not throw after the state has
                // been saved.
                getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitNowAllowingStateLoss();
            }
        }
    }

    public void removeMainImg() {
        main_img.setVisibility(View.GONE);
    }

    /**
     * Opens the promo popup that the home list's content list names, if any.
     */
    public void showPopupView() {
        ContentListResponse contentList = mGlovalVariavles.getContentList();
        // popupShown is set before the start, so later calls during the same start do nothing. A
        // missing list or a popImgSeq of 0 means no popup.
        if (!popupShown && contentList != null && contentList.popImgSeq > 0) {
            popupShown = true;
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("imgSeq", contentList.popImgSeq);
            // A null link is passed on as an empty string.
            intent.putExtra("linkUrl", contentList.popLinkUrl == null ? "" : contentList.popLinkUrl);
            startActivity(intent);
        }
    }

    /**
     * The store's price text for the product, or null when the store has none.
     */
    public String getPrice(String productId) {
        SkuDetails details = mGlovalVariavles.billingModule.bp.getPurchaseListingDetails(productId);
        return details == null ? null : details.priceText;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true for results of the billing flow; any other result goes
        // to super, which passes fragments their own results.
        if (!mGlovalVariavles.billingModule.bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void btnStateCheck(int state_idx) {
        // Each button shows its "_h" image only when its index matches, so indexes 4 and 5 leave
        // all four buttons unlit.
        btn_home.setImageResource(state_idx == 0 ? R.drawable.btn_home_h : R.drawable.btn_home1);
        btn_moreApps.setImageResource(state_idx == 1 ? R.drawable.btn_moreapp_h : R.drawable.btn_moreapp1);
        btn_coupon.setImageResource(state_idx == 2 ? R.drawable.btn_coupon_h : R.drawable.btn_coupon1);
        btn_notice.setImageResource(state_idx == 3 ? R.drawable.btn_info_h : R.drawable.btn_info1);
    }

    private void initSound() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.list_bgm_adv_11);
            // Plays at 0.6 of full volume on both channels, looping until paused.
            mediaPlayer.setVolume(0.6F, 0.6F);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public void toggleBGM(boolean power) {
        if (mediaPlayer != null) {
            if (power) {
                // Starts the track only when it is paused, so the calls from both onStart and
                // onResume do not restart it.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            } else if (mediaPlayer.isPlaying()) {
                // Rewinds before pausing, so the next start plays from the beginning. When onStop
                // follows onPause, the player is no longer playing and this branch is skipped.
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        toggleBGM(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleBGM(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        toggleBGM(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        toggleBGM(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toggleBGM(false);
        // Release runs after the pause; the player is not used again.
        mediaPlayer.release();
    }
}
