/*
 * Shows a swipeable pager of image cards for a list of ids passed in the launching intent, with a
 * looping background track and four tab buttons that only swap their highlight images. onCreate
 * starts one DownloadImageTask per id. Each task loads a cached thumbnail or downloads and caches
 * it, and its onPostExecute appends the bitmap to mBitmap. When the task for the last index
 * finishes, initPager builds the cards from mBitmap and data in matching positions and may hide
 * the loading indicator. The lifecycle callbacks start and pause the shared MediaPlayer, and
 * view_idx, the selected tab, survives recreation through the saved state.
 */
package net.lordavia.ge_puzzle_eng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.util.helper.FilesystemHelper;
import net.lordavia.ge_puzzle_eng.util.helper.LoadingHelper;
import net.lordavia.ge_puzzle_eng.util.sound.SEUtils;
import net.lordavia.ge_puzzle_eng.viewpager.CardItem;
import net.lordavia.ge_puzzle_eng.viewpager.CardPagerAdapter;
import net.lordavia.ge_puzzle_eng.viewpager.ShadowTransformer;

public class MainListActivity extends AppCompatActivity{
    CardPagerAdapter mCardAdapter;
    ShadowTransformer mCardShadowTransformer;
    ViewPager mViewPager;
    ImageView main_img;
    ImageButton btn_home;
    ImageButton btn_moreApps;
    ImageButton btn_notice;
    ImageButton btn_coupon;
    View view;
    /**
     * Index of the selected tab: 0 home, 1 more apps, 2 coupon, 3 notice. It is written to the
     * saved state as temp_idx and restored in onCreate.
     */
    int view_idx = 0;
    Context context;
    /**
     * Ids from the intent, in intent order; entry j pairs with mBitmap entry j when the pager is
     * built.
     */
    ArrayList<Integer> data = new ArrayList<Integer>();
    /**
     * Decoded thumbnails, appended by each task's onPostExecute in completion order. That order
     * matches id order because the tasks run one at a time.
     */
    ArrayList<Bitmap> mBitmap = new ArrayList<Bitmap>();
    /**
     * Number of ids, set by every finished task from its total; initPager reads it as the card
     * count.
     */
    int listCnt;
    /**
     * This field is shared by all download tasks, which run one at a time. Each task clears it
     * first, so a task whose load fails returns null and its card shows no image.
     */
    Bitmap mBitmapImage;
    /**
     * onResume reapplies the tab highlight only when this holds "Y".
     */
    String movePage;
    GlovalVariavles mGlovalVariavles;
	private MediaPlayer mediaPlayer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mainlist);
        mGlovalVariavles = (GlovalVariavles) getApplication();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        context = this;
        mViewPager = findViewById(R.id.viewPager);
        btn_home = findViewById(R.id.btn_home);
        btn_moreApps = findViewById(R.id.btn_moreapp);
        btn_coupon = findViewById(R.id.btn_coupon);
        btn_notice = findViewById(R.id.btn_notice);
        // After recreation the saved tab index is restored, so the highlight matches the tab
        // chosen before.
        if(savedInstanceState != null){
            int temp = savedInstanceState.getInt("temp_idx");
            btnStateCheck(temp);
            view_idx = temp;
        }else{
            btnStateCheck(view_idx);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initSound();
        Intent intent = getIntent();
        ArrayList<Integer> mDataList = intent.getIntegerArrayListExtra("mDataList");
        // A copy is kept in data because the cards need each id again after all downloads finish.
        data.addAll(mDataList);
        // The loading indicator stays up until initPager, which clears it only when the delay time
        // is below 1.
        LoadingHelper.progressON(this, "");
        // One task per id, and execute queues them in order. With ids [12, 7], the task for 12
        // posts first; the one for 7, index 1 of 2, then triggers initPager.
        for(int i=0; i<mDataList.size();i++) {
            new DownloadImageTask(EndPoints.IMAGE_RESOURCE + mDataList.get(i), String.valueOf(mDataList.get(i)), i, mDataList.size()).execute();
        }
    }

    private void initPager(int i) {
        mCardAdapter = new CardPagerAdapter();
        int height = getResources().getDisplayMetrics().heightPixels;
        // On a screen wider than 2100 px but shorter than 1100 px, 600 px of side padding narrows
        // each card. The relative padding call needs API 17, which the version check guards.
        if ( mViewPager.getWidth() > 2100 && height < 1100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mViewPager.setPaddingRelative(600, 0, 600, 0);
            mViewPager.setPadding(600, 0, 600, 0);
        }
        // Builds one card per id, pairing bitmap j with id j and position j.
        for (int j = 0; j < listCnt; j++) {
            mCardAdapter.addCardItem(new CardItem(mBitmap.get(j), data.get(j), j));
            // recycle frees the pixel memory right after the bitmap is handed to CardItem, so
            // nothing here may use mBitmap.get(j) again. A failed image is null.
            if (mBitmap.get(j) != null) mBitmap.get(j).recycle();
        }
        mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter,mGlovalVariavles);
        mCardShadowTransformer.enableScaling(true);
        mViewPager.setAdapter(mCardAdapter);
        mViewPager.setPageTransformer(false, mCardShadowTransformer);
        // Keeps three pages on each side of the current one alive, so swiping between nearby cards
        // does not rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        if(mGlovalVariavles.getDelayTime() < 1) {
            LoadingHelper.progressOFF();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab index so onCreate can restore its highlight.
        outState.putInt("temp_idx", view_idx);
    }
	 private void initSound() {
		 // The player is created only once; later calls leave a running player alone.
		 if (mediaPlayer == null) {
			 Log.e("mediaPlayernn ", "::" + mediaPlayer);
			 mediaPlayer = MediaPlayer.create(this, R.raw.list_bgm_adv_11);
			 mediaPlayer.setVolume(0.6F,0.6F);
			 mediaPlayer.setLooping(true);
			 mediaPlayer.start();
		 }
	 }

	 /**
	  * Turning the music off also rewinds it, so the next start replays the track from the
	  * beginning. Both branches do nothing when the player is already in the wanted state.
	  */
	 public void toggleBGM(boolean power) {
		 if (mediaPlayer != null) {
		     if (power) {
		         if (mediaPlayer.isPlaying() == false) {
		             mediaPlayer.start();
		         }
		     } else {
		         if (mediaPlayer.isPlaying() == true) {
		         	mediaPlayer.seekTo(0);
		             mediaPlayer.pause();
		         }
		     }
 		 }
 	 }
    @Override
    public void onResume(){
        super.onResume();
        toggleBGM(true);
        if(movePage != null && movePage.equals("Y")) btnStateCheck(view_idx);
    }
    /**
     * Stops the music and frees the player when the screen is destroyed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        toggleBGM(false);
		mediaPlayer.release();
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
    protected void onStart() {
        super.onStart();
        toggleBGM(true);
    }

	/**
	 * Handles taps on the four tab buttons. A tap on the already selected tab returns before the
	 * click sound; any other tap stores the new index and redraws the highlight.
	 */
	public void changeFragment(View v){
		if((v.getId() == R.id.btn_home && view_idx ==0) ||
				(v.getId() == R.id.btn_moreapp && view_idx ==1) ||
				(v.getId() == R.id.btn_coupon && view_idx ==2)||
				(v.getId() == R.id.btn_notice && view_idx ==3)){
			return;
		}
		SEUtils.playSE(getApplicationContext(), R.raw.button_click);
        switch (v.getId()) {
            case R.id.btn_home:
                view_idx = 0;
                btnStateCheck(0);
                break;
            case R.id.btn_moreapp:
                view_idx = 1;
                btnStateCheck(1);
                break;
            case R.id.btn_coupon:
                view_idx = 2;
                btnStateCheck(2);
                break;
            case R.id.btn_notice:
                view_idx = 3;
                btnStateCheck(3);
                break;
        }
	}
    /**
     * Shows the _h drawable on the button for state_idx and the plain drawable on the other three.
     * An index outside 0 to 3 leaves all buttons unchanged.
     */
    public void btnStateCheck(int state_idx){
        switch (state_idx) {
            case 0:
                btn_home.setImageResource(R.drawable.btn_home_h);
                btn_moreApps.setImageResource(R.drawable.btn_moreapp1);
                btn_notice.setImageResource(R.drawable.btn_info1);
                btn_coupon.setImageResource(R.drawable.btn_coupon1);
                break;
            case 1:
                btn_home.setImageResource(R.drawable.btn_home1);
                btn_moreApps.setImageResource(R.drawable.btn_moreapp_h);
                btn_notice.setImageResource(R.drawable.btn_info1);
                btn_coupon.setImageResource(R.drawable.btn_coupon1);
                break;
            case 2:
                btn_home.setImageResource(R.drawable.btn_home1);
                btn_moreApps.setImageResource(R.drawable.btn_moreapp1);
                btn_notice.setImageResource(R.drawable.btn_info1);
                btn_coupon.setImageResource(R.drawable.btn_coupon_h);

                break;
            case 3:
                btn_home.setImageResource(R.drawable.btn_home1);
                btn_moreApps.setImageResource(R.drawable.btn_moreapp1);
                btn_notice.setImageResource(R.drawable.btn_info_h);
                btn_coupon.setImageResource(R.drawable.btn_coupon1);

                break;
        }
    }
    /**
     * Loads one thumbnail off the main thread. num is the id's position and total the list size,
     * which together identify the last task.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private String imageUrl;
        private String imageSeq;
        private int num;
        private int total;

        public DownloadImageTask(String imageUrl, String imageSeq, int num, int total) {
            this.imageUrl = imageUrl;
            this.imageSeq = imageSeq;
            this.num = num;
            this.total = total;
        }

        protected Bitmap doInBackground(String... urls) {
            mBitmapImage = null;
            try {
                // use the cached thumbnail if it exists, otherwise download and cache it
				if(FilesystemHelper.CheckIfFileExist(context, imageSeq + "_thumb.png")){
					mBitmapImage = FilesystemHelper.LoadBitmapFromFileSystem(context, imageSeq + "_thumb.png");
				} else {
	                // Try-with-resources closes the stream even if decoding throws.
	                try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
	                    mBitmapImage = BitmapFactory.decodeStream(in);
	                }
	                // Caches the download under the same name the check above looks for, so a
	                // later launch reads it from disk. If saving throws, the decoded bitmap is
	                // still returned, because the catch sits outside.
	                FilesystemHelper.SaveBitmapToFileSystem(context, mBitmapImage, imageSeq + "_thumb.png", 30);
				}
		    } catch (Exception e) {
		        // Any failure is only logged; the task returns whatever mBitmapImage holds at that
		        // point.
		        e.printStackTrace();
		    }
            return mBitmapImage;
        }

        protected void onPostExecute(Bitmap result) {
            listCnt = total;
            if(total != 200) {
                mBitmap.add(result);
            }
            // Only the task at the last index builds the pager; earlier tasks just append.
            if (num == listCnt - 1) {
                initPager(num);
            }
        }
    }
}
