/*
 * Shows the chosen picture and lets the user pick a piece count of 4, 9, 16 or 25 before starting
 * PuzzlePlayActivity. The thumbnail for the item at the "position" extra is read from local
 * storage, or downloaded and cached, then shown scaled and stored on the application object. One
 * shared touch listener drives btnStateCheck, which keeps cur_num and the button images in step.
 * The 25-piece button selects only when the application reports piece25 or the all-in-one code as
 * "Y"; otherwise it opens the purchase confirmation popup. Banner ads load only when ad permission
 * is "N".
 */
package net.lordavia.ge_puzzle_eng.view.puzzle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.InputStream;
import java.net.URL;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.util.helper.BitmapHelper;
import net.lordavia.ge_puzzle_eng.util.helper.FilesystemHelper;
import net.lordavia.ge_puzzle_eng.util.sound.SEUtils;
import net.lordavia.ge_puzzle_eng.view.popup.PopupConfirmActivity;
import net.lordavia.ge_puzzle_eng.viewpager.NonSwipeableViewPager;

/** Lets the user pick the number of pieces before starting a puzzle */
public class PuzzleSelectActivity extends AppCompatActivity {
    /**
     * Grid preview for the current piece count; btnStateCheck swaps its drawable.
     */
    private ImageView puzzle_piece;
    /**
     * Shows the thumbnail after it has been scaled by BitmapHelper.
     */
    private ImageView puzzleImg;
    private ImageButton btn_piece4;
    private ImageButton btn_piece9;
    private ImageButton btn_piece16;
	private ImageButton btn_piece25;
    private ImageButton btn_play;
    /**
     * btn_effect1 plays on the newly selected piece button, and btn_effect1_off plays on the
     * others.
     */
    private Animation btn_effect1;
    private Animation btn_effect1_off;
    /**
     * Activity context kept for DownloadImageTask, whose file helpers run on a background thread.
     */
    private Context ct;

    GlovalVariavles mGlovalVariavles;

    /**
     * One listener instance serves every piece button and the play button, telling them apart by
     * view id.
     */
    BtnPieceSelect mBtnPieceSelect= new BtnPieceSelect();

    /**
     * Piece count passed to PuzzlePlayActivity. It starts at 4 to match the btnStateCheck(4) call
     * in onCreate, and the listener compares against it to skip re-selecting the same count.
     */
    private int cur_num=4;
    /**
     * Index into the application's file sequence list. It mirrors the application's current item
     * so that onActivityResult can detect a change.
     */
    private int cur_position=0;
    NonSwipeableViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_puzzleselect);

        ct=this;

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, which selects the first entry of the file
        // sequence list.
        cur_position =intent.getIntExtra("position",0);
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mGlovalVariavles =(GlovalVariavles) this.getApplication();
        // Publishes the index on the application object, where onActivityResult later compares
        // against it.
        mGlovalVariavles.setCurItem(cur_position);




        btn_piece4		=	findViewById(R.id.btn_piece4);
        btn_piece9 		= 	findViewById(R.id.btn_piece9);
        btn_piece16 	= 	findViewById(R.id.btn_piece16);
		btn_piece25		=	findViewById(R.id.btn_piece25);
        btn_play        =   findViewById(R.id.btn_play);

        RelativeLayout imgLayer        =   findViewById(R.id.imgLayer);
        // btn_piece25 is not attached here; it gets this listener further down, and only when
        // unlocked.
        btn_piece4.setOnTouchListener(mBtnPieceSelect);
        btn_piece9.setOnTouchListener(mBtnPieceSelect);
        btn_piece16.setOnTouchListener(mBtnPieceSelect);
        btn_play.setOnTouchListener(mBtnPieceSelect);

        puzzle_piece		=findViewById(R.id.puzzlePiece);


        puzzleImg			=findViewById(R.id.puzzleImg);

        btn_effect1 = AnimationUtils.loadAnimation(this, R.anim.btn_effect1);
        btn_effect1_off = AnimationUtils.loadAnimation( this, R.anim.btn_effect1_off);
        DisplayMetrics metrics =getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Wide, short displays get a smaller layout weight on the image area. For example, a
        // 2160x1080 screen matches, since 2160 > 2090 and 1080 < 1100.
        if(width>2090 && height<1100) {
            LinearLayout.LayoutParams llp=(LinearLayout.LayoutParams)imgLayer.getLayoutParams();
            llp.weight=0.43f;
            imgLayer.setLayoutParams(llp);
        }
        // The same sequence id forms both the download URL suffix and the cache file name used by
        // the task.
        new DownloadImageTask(EndPoints.IMAGE_RESOURCE +String.valueOf(mGlovalVariavles.getArrayFileSeq().get(cur_position)), String.valueOf(mGlovalVariavles.getArrayFileSeq().get(cur_position)))
                .execute();
        // Starts with 4 pieces selected, matching cur_num's initial value.
        btnStateCheck(4);


        // getAdPermission must be non-null, since equals is called on it directly; any value other
        // than "N" hides the banner.
        if(mGlovalVariavles.getAdPermission().equals("N") )
            setBnrAds();
        else
            removeBnrAds();

        // getPiece25 is dereferenced directly, while the all-in-one code is compared with "Y" on
        // the left, so a null code simply counts as locked.
        if(mGlovalVariavles.getPiece25().equals("Y")|| "Y".equals(mGlovalVariavles.getAllInOneCode())) {
            btn_piece25.setOnTouchListener(mBtnPieceSelect);
        } else{
            // Locked state: a lock image plus a click listener. Clicks reach it because this
            // button has no consuming touch listener.
            btn_piece25.setImageResource(R.drawable.btn_piece_25_lock);
            btn_piece25.setOnClickListener(v -> {
                Intent i = new Intent(PuzzleSelectActivity.this, PopupConfirmActivity.class);
                startActivity(i);
            });
        }



}


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void btnHome(View v) {
        // Plays the click sound and closes this screen, returning to whatever started it.
        SEUtils.playSE(getApplicationContext(), R.raw.button_click);


        finish();
    }



    /**
     * Builds a banner request tagged for child-directed treatment with a maximum ad content rating
     * of "G", then loads it into adView2.
     */
    public void setBnrAds(){
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        AdView adView = findViewById(R.id.adView2);
        adView.loadAd(adRequest);

        // The listener is attached after loadAd, and each callback only writes a log line.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("test", "//onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("test", "//onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.e("test", "//onAdLoaded");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.e("test", "//onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
                Log.e("test", "//onAdClosed");
            }
        });
    }
    /**
     * Clears any ad content and hides adView2 so that it takes no layout space.
     */
    public void removeBnrAds(){
        AdView adView = findViewById(R.id.adView2);
        adView.removeAllViews();
        adView.setVisibility(View.GONE);
    }

    /**
     * Takes a piece count (4, 9, 16 or 25) or 999 for the play button; any other tag matches no
     * case and changes nothing. For a count, it sets cur_num, swaps the grid preview, marks that
     * button checked and resets the others. The 25 button's image changes only when it is
     * unlocked, so a locked button keeps its lock image.
     */
    public void btnStateCheck(int tag){
        switch(tag){
            case 4: //퍼즐 4조각 선택 시
                cur_num=4;
                puzzle_piece.setImageResource(R.drawable.piece_s4p);
                btn_piece4.startAnimation(btn_effect1);
                btn_piece4.setImageResource(R.drawable.btn_piece_4_check);
                if(mGlovalVariavles.getPiece25().equals("Y")|| "Y".equals(mGlovalVariavles.getAllInOneCode())) {
                    btn_piece25.startAnimation(btn_effect1_off);
                    btn_piece25.setImageResource(R.drawable.btn_piece_25);
                }
                btn_piece9.startAnimation(btn_effect1_off);
                btn_piece9.setImageResource(R.drawable.btn_piece_9);
                btn_piece16.startAnimation(btn_effect1_off);
                btn_piece16.setImageResource(R.drawable.btn_piece_16);
                break;
            case 9: //퍼즐 9조각 선택 시
                cur_num=9;
                puzzle_piece.setImageResource(R.drawable.piece_s9p);
                btn_piece4.startAnimation(btn_effect1_off);
                btn_piece4.setImageResource(R.drawable.btn_piece_4);
                if(mGlovalVariavles.getPiece25().equals("Y")|| "Y".equals(mGlovalVariavles.getAllInOneCode())) {
                    btn_piece25.startAnimation(btn_effect1_off);
                    btn_piece25.setImageResource(R.drawable.btn_piece_25);
                }
                btn_piece9.startAnimation(btn_effect1);
                btn_piece9.setImageResource(R.drawable.btn_piece_9_check);
                btn_piece16.startAnimation(btn_effect1_off);
                btn_piece16.setImageResource(R.drawable.btn_piece_16);
                break;
            case 16: //퍼즐 16조각 선택 시
                cur_num=16;
                puzzle_piece.setImageResource(R.drawable.piece_s16p);
                btn_piece4.startAnimation(btn_effect1_off);
                btn_piece4.setImageResource(R.drawable.btn_piece_4);
                if(mGlovalVariavles.getPiece25().equals("Y")|| "Y".equals(mGlovalVariavles.getAllInOneCode())) {
                    btn_piece25.startAnimation(btn_effect1_off);
                    btn_piece25.setImageResource(R.drawable.btn_piece_25);
                }
                btn_piece9.startAnimation(btn_effect1_off);
                btn_piece9.setImageResource(R.drawable.btn_piece_9);
                btn_piece16.startAnimation(btn_effect1);
                btn_piece16.setImageResource(R.drawable.btn_piece_16_check);
                break;
            case 25: //퍼즐 25조각 선택 시
                cur_num=25;
                puzzle_piece.setImageResource(R.drawable.piece_s25p);
                btn_piece4.startAnimation(btn_effect1_off);
                btn_piece4.setImageResource(R.drawable.btn_piece_4);

                if(mGlovalVariavles.getPiece25().equals("Y")|| "Y".equals(mGlovalVariavles.getAllInOneCode())) {
                    btn_piece25.startAnimation(btn_effect1);
                    btn_piece25.setImageResource(R.drawable.btn_piece_25_check);
                }
                btn_piece9.startAnimation(btn_effect1_off);
                btn_piece9.setImageResource(R.drawable.btn_piece_9);
                btn_piece16.startAnimation(btn_effect1_off);
                btn_piece16.setImageResource(R.drawable.btn_piece_16);
                break;
            // Shows the pressed look only; cur_num is unchanged, and the listener restores the
            // normal image on ACTION_UP.
            case 999:// Play
                btn_play.setImageResource(R.drawable.btn_play_hover);

                break;
        }

    }

    /**
     * Results come from PuzzlePlayActivity, the only activity started for a result here. A result
     * code above 3 is treated as a piece count to reselect; for example, 9 calls btnStateCheck(9).
     * RESULT_OK (-1) and RESULT_CANCELED (0) are skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode>3)
            btnStateCheck(resultCode);
        // If the application's current item no longer matches the shown index, this takes the new
        // index and loads that thumbnail.
        if(cur_position!=mGlovalVariavles.getCurItem()){
            cur_position=mGlovalVariavles.getCurItem();
            new DownloadImageTask(EndPoints.IMAGE_RESOURCE +String.valueOf(mGlovalVariavles.getArrayFileSeq().get(cur_position)), String.valueOf(mGlovalVariavles.getArrayFileSeq().get(cur_position)))
                    .execute();
        }

    }

    /** 퍼즼 조각 선택창의 버튼 중 하나가 눌렀을경우 */
    class BtnPieceSelect implements ImageButton.OnTouchListener {

        /**
         * Selection and sound happen on press (ACTION_DOWN), and the game starts only on release
         * of the play button. Returning true consumes every event, so these buttons never fire
         * click listeners.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int tag=0;
            // ACTION_MASK strips the pointer index bits, so pointer-specific variants of an action
            // compare as that plain action.
            switch(event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:

                    switch(v.getId())
                    {
                        case R.id.btn_piece4:
                            tag=4;
                            // Pressing the count that is already selected does nothing, so no
                            // sound plays and no animation restarts.
                            if(cur_num!=4){
                                SEUtils.playSE(getApplicationContext(), R.raw.piece_select);
                                btnStateCheck(tag);
                            }

                            break;
                        case R.id.btn_piece9:
                            tag=9;
                            if(cur_num!=9){
                                SEUtils.playSE(getApplicationContext(), R.raw.piece_select);
                                btnStateCheck(tag);
                            }
                            break;
                        case R.id.btn_piece16:
                            tag=16;
                            if(cur_num!=16){
                                SEUtils.playSE(getApplicationContext(), R.raw.piece_select);
                                btnStateCheck(tag);
                            }
                            break;
						case R.id.btn_piece25:
                            tag=25;
                            if(cur_num!=25){
                                SEUtils.playSE(getApplicationContext(), R.raw.piece_select);
                                btnStateCheck(tag);
                            }
                            break;
                        // Play always sounds and shows the hover image, even on repeated presses.
                        case R.id.btn_play:
                            tag=999;
                            SEUtils.playSE(getApplicationContext(), R.raw.button_click);
                            btnStateCheck(tag);
                            break;

                    }

                    break;

                case MotionEvent.ACTION_UP:
                    switch(v.getId())
                    {

                        case R.id.btn_play:
                            // Restores the normal play image before launching.
                            btn_play.setImageResource(R.drawable.btn_play);

                            Intent intent = new Intent(PuzzleSelectActivity.this, PuzzlePlayActivity.class );
                            intent.putExtra("piece", cur_num);
                            // Request code 1; the result returns to onActivityResult above.
                            startActivityForResult(intent,1);
                            break;
                    }
            }
            return true;
        }

    }

    /**
     * Loads the thumbnail for one sequence id. It reads "<seq>_thumb.png" from local storage if
     * present; otherwise it downloads the image and saves it under that name. It then shows the
     * image scaled.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        Bitmap bitmapImage;
        private  String imageUrl, imageSeq;
        public DownloadImageTask(String imageUrl,String seq ) {
            this.imageUrl   =   imageUrl;
            this.imageSeq   =   seq;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            try {
                if (FilesystemHelper.CheckIfFileExist(ct, imageSeq + "_thumb.png")) {
                    bitmapImage = FilesystemHelper.LoadBitmapFromFileSystem(ct, imageSeq + "_thumb.png");
                } else {
                    // getContent is cast to InputStream, and try-with-resources closes it after
                    // decoding.
                    try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                        bitmapImage = BitmapFactory.decodeStream(in);
                    }
                    // Saves the download under the thumbnail name, so later loads of the same id
                    // read the file instead of the network.
                    FilesystemHelper.SaveBitmapToFileSystem(
                            ct, bitmapImage, imageSeq + "_thumb.png", 30);
                }
            } catch (Exception e) {
                // Any failure, such as a network or file error, is only printed, and the field is
                // returned as it stands, possibly null.
                e.printStackTrace();
            }

            return bitmapImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // BitmapHelper receives the bitmap and 35 (70/2), and its getImage result is what the
            // view shows. The original bitmap is stored on the application object.
            BitmapHelper mBitmapHelper	=	new  BitmapHelper(result, 70/2);
            mGlovalVariavles.setSelectItemBitmapImg(result);
            puzzleImg.setImageBitmap(mBitmapHelper.getImage());
        }
    }
}
