/*
 * Full-screen celebration shown when a puzzle is finished: an animated shine, character and
 * buttons, six randomly placed stars and looping music. At creation it works out the next puzzle
 * id from the shared list and current index in the application object. Home returns result 300.
 * Next loads that puzzle's thumbnail from a cached file or the network, stores it as the selected
 * bitmap, advances the current index with wrap-around and returns result 400. The music starts in
 * onStart and onResume, is rewound and paused in onPause and onStop, and is released in onDestroy.
 */
package net.lordavia.ge_puzzle_eng.view.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.util.AdsFull;
import net.lordavia.ge_puzzle_eng.util.helper.FilesystemHelper;
import net.lordavia.ge_puzzle_eng.util.sound.SEUtils;

public class PopupCompleteActivity extends AppCompatActivity {
    ImageButton btn_complete;
    ImageButton btn_next;
    ImageView bg_shine;
    ImageView character;
    GlovalVariavles mGlovalVariavles;

    Context ct;

    /**
     * Has room for 50 icons, but setStarIcon fills only the first six slots.
     */
    ImageView[] icon_img = new ImageView[50];
    Animation[] icon_anim = new Animation[4];
    Random rnd = new Random();

    FrameLayout fLayout;

    private int parentWidth;		// 부모 프레임레이아웃 너비
    private int parentHeight;		// 부모 프레임레이아웃 세로
    private int shineWidth;
    private MediaPlayer mediaPlayer;

    private int cur_num;

    private int next_item;

    AdsFull adsFull = null;
    Boolean adsCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.popup_complete_view);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The ad object is created and loaded here, when the popup opens.
        adsFull = new AdsFull(this);
        adsFull.setAd();

        mGlovalVariavles = (GlovalVariavles) getApplication();
        ct = getApplicationContext();

        // A missing "piece" extra defaults to 4.
        cur_num = getIntent().getIntExtra("piece", 4);

        bg_shine = findViewById(R.id.bg_shine);
        character = findViewById(R.id.character);
        fLayout = findViewById(R.id.starLayer);

        btn_complete = findViewById(R.id.btn_complete);
        btn_next = findViewById(R.id.btn_next);

        Animation shine = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.complete_shine);
        bg_shine.setAnimation(shine);

        Animation cha = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.complete_character);
        character.setAnimation(cha);

        Animation home = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.complete_home);
        btn_complete.setAnimation(home);
        btn_next.setAnimation(home);

        // The sizes are read in a posted runnable because before the first layout pass the views
        // report a width and height of 0.
        fLayout.post(new Runnable() {
            @Override
            public void run() {
                parentWidth = fLayout.getWidth();
                parentHeight = fLayout.getHeight();
                shineWidth = bg_shine.getWidth();

                setStarIcon();	//After getting the height and width to set the icon.
            }
        });

        initSound();

        // The next id wraps around: with a list of [7, 9, 12], index 2 gives 7 and index 0 gives
        // 9.
        if(mGlovalVariavles.getCurItem() == mGlovalVariavles.getArrayFileSeq().size()-1) {
            next_item = mGlovalVariavles.getArrayFileSeq().get(0);
        } else {
            next_item = mGlovalVariavles.getArrayFileSeq().get(mGlovalVariavles.getCurItem() + 1);
        }
    }

    public void setStarIcon()
    {
        int xr,yr;
        // Each star is pushed by a random 0 to 199 pixels on both axes from its base position.
        int xRange = 200;
        int yRange = 200;

        int i = 0;
        // 별 icon setting
        xr = parentWidth / 2 - shineWidth / 2 + 100;

        // Stars 0 to 2 share a left column and stars 3 to 5 a right column, each in three rows.
        // For a 1080x1920 layer with an 800-wide shine, the left base x is 540 - 400 + 100 = 240,
        // the right base x is 540 + 200 = 740, and the rows start at 213, 690 and 1280.
        yr = (parentHeight / 9);

        //별아이콘 6개 배치
        for(i=0; i<6; i++)
        {
            // 0 or 1 with equal odds, which picks the large or the small star image.
            int n = rnd.nextInt(2);

            if(i==1){	// 두 번째 아이콘 위치
                yr = parentHeight / 3 +50;
            }
            else if(i==2){ // 세 번째 아이콘 위치
                yr = ((parentHeight / 3)*2);
            }
            else if(i==3){ // 네 번째 아이콘 위치
                xr = (parentWidth / 2 + (shineWidth/4));
                yr = parentHeight / 9;
            }
            else if(i==4){ // 다섯 번째 아이콘 위치
                yr = parentHeight / 3 +50;
            }
            else if(i==5){ // 여섯 번째 아이콘 위치
                yr = ((parentHeight / 3)*2);
            }

            int x = xr + rnd.nextInt(xRange);
            int y = yr + rnd.nextInt(yRange);

            // Built with the application context and added to the star layer at absolute x and y.
            icon_img[i] = new ImageView(ct);
            icon_img[i].setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if(n==1){
                icon_img[i].setBackgroundResource(R.drawable.star);		// 큰 별
            }
            else {
                icon_img[i].setBackgroundResource(R.drawable.star_mini);	// 작은 별
            }

            Log.e("n " +i, ":: "+n);
            icon_img[i].setX(x);
            icon_img[i].setY(y);
            fLayout.addView(icon_img[i]);
            // Each star loads its own animation instance, so the stars are animated separately.
            Animation icon = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.complete_star);
            icon_img[i].setAnimation(icon);
        }
    }

    private void initSound() {
        // The null check keeps a second player from being created if this is called again.
        if(mediaPlayer==null) {
            Log.e("mediaPlayernn ", "::"+mediaPlayer);
            mediaPlayer = MediaPlayer.create(this, R.raw.popup_complete);
            mediaPlayer.setVolume(0.6f, 0.6f);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public void toggleBGM(boolean isPlay) {
        if(mediaPlayer==null) return;
        if(isPlay) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                // Rewinds before pausing, so the next start plays from the beginning.
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        toggleBGM(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toggleBGM(false);
        // The player is released after it is paused, so later lifecycle calls must not reach it.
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

    public void onClickHome(View v){

        SEUtils.playSE(getApplicationContext(), R.raw.button_click);

        // Result code 300 tells the activity that started this one for a result that the user
        // chose home.
        setResult(300);
        finish();
    }

    public void onClickNext(View v){

        SEUtils.playSE(getApplicationContext(), R.raw.button_click);
        // One download at a time, so a second tap skips no puzzle.
        btn_next.setEnabled(false);
        // The URL is the image endpoint plus the next id, and the same id names the cached
        // thumbnail file; for example, id 12 uses "12_thumb.png".
        new DownloadImageTask(EndPoints.IMAGE_RESOURCE + next_item, String.valueOf(next_item)).execute();
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private String imageUrl;
        private String imageSeq;
        Bitmap bitmapImage;

        public DownloadImageTask(String imageUrl, String imageSeq) {
            this.imageUrl = imageUrl;
            this.imageSeq = imageSeq;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // A cached thumbnail is read from the file system and skips the network entirely.
                if(FilesystemHelper.CheckIfFileExist(ct, imageSeq+"_thumb.png")){
                    bitmapImage = FilesystemHelper.LoadBitmapFromFileSystem(ct, imageSeq+"_thumb.png");
                }else {
                    try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                        bitmapImage = BitmapFactory.decodeStream(in);
                    }
                    // The downloaded bitmap is saved under the same file name, so the next visit
                    // finds it in the cache.
                    FilesystemHelper.SaveBitmapToFileSystem(ct, bitmapImage, imageSeq+"_thumb.png", 30);
                }
            } catch (Exception e) {
                // Any error leaves bitmapImage null or as it was after decoding, and onPostExecute
                // decides from that value.
                e.printStackTrace();
            }
            return bitmapImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed image keeps the current puzzle; Next may be tapped again.
            if (result == null) {
                btn_next.setEnabled(true);
                return;
            }
            // The bitmap is stored in the application object before the index moves, so the caller
            // finds both updated.
            mGlovalVariavles.setSelectItemBitmapImg(result);

            // Uses the same wrap-around as onCreate, so the new current index points at the id
            // that was just loaded.
            if(mGlovalVariavles.getCurItem() == mGlovalVariavles.getArrayFileSeq().size()-1){
                mGlovalVariavles.setCurItem(0);
            } else {
                mGlovalVariavles.setCurItem(mGlovalVariavles.getCurItem() + 1);
            }

            // Result code 400 tells the caller to open the next puzzle.
            setResult(400);
            finish();
        }
    }
}
