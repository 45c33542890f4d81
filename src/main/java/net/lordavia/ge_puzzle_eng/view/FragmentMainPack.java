/*
 * Shows the chosen pack's images as a card pager with left and right arrows, plus a banner ad when
 * ads are allowed. onCreateView shows the loader, then queues one image task per file seq in the
 * global state. Each result is appended to mBitmap, and the task with the last index calls
 * initPager. initPager builds one card per seq and sets up the shadow transformer, arrows and
 * tablet padding, then turns the loader off. The banner is loaded or hidden by the ad permission
 * in the global state.
 */
package net.lordavia.ge_puzzle_eng.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.util.helper.FilesystemHelper;
import net.lordavia.ge_puzzle_eng.util.helper.LoadingHelper;
import net.lordavia.ge_puzzle_eng.viewpager.CardItem;
import net.lordavia.ge_puzzle_eng.viewpager.CardPagerAdapter;
import net.lordavia.ge_puzzle_eng.viewpager.ShadowTransformer;

public class FragmentMainPack extends Fragment {

    View view;
    ViewPager mViewPager;
    Context ct;
    RelativeLayout fLayout;
    ConstraintLayout arrow_layout;
    ImageView arrow_left, arrow_right;

    List<View> views = new ArrayList<>();

    GlovalVariavles mGlovalVariavles;

    CardPagerAdapter mCardAdapter;
    /**
     * Bitmaps in file seq order; index j pairs with getArrayFileSeq().get(j) in initPager.
     */
    ArrayList<Bitmap> mBitmap;
    ShadowTransformer mCardShadowTransformer;
    ArrayList<Integer> data = new ArrayList<>();
    /**
     * Shared by all tasks; it holds the result of whichever task ran last.
     */
    Bitmap mBitmapImage;

    /**
     * Count of file seqs, set in onCreateView and again to each finishing task's total.
     */
    int listCnt = 0;

    public FragmentMainPack() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_main, container, false);
        ct = container.getContext();

        mGlovalVariavles = (GlovalVariavles)getActivity().getApplication();

        mViewPager = view.findViewById(R.id.viewPager);

        LoadingHelper.progressON(getActivity(), "");

        // With no file seqs no task starts and initPager never runs, so the loader goes here.
        listCnt = mGlovalVariavles.getArrayFileSeq().size();
        if (listCnt == 0 && mGlovalVariavles.getDelayTime() < 1) LoadingHelper.progressOFF();

        mBitmap = new ArrayList<>();

        for(int i = 0; i < listCnt; i++){
            // Each task gets its index and the seq count. Since execute runs tasks one at a time,
            // the task with index listCnt-1 finishes last, and all earlier images are in mBitmap
            // when it calls initPager. For example, 3 seqs give tasks 0, 1 and 2, and task 2
            // builds the pager.
            new DownloadImageTask(EndPoints.IMAGE_RESOURCE + String.valueOf(mGlovalVariavles.getArrayFileSeq().get(i)), String.valueOf(mGlovalVariavles.getArrayFileSeq().get(i)),i, listCnt).execute();
        }

        //광고 시작
        if(mGlovalVariavles.getAdPermission().equals("N")){
            setBnrAds();
        }else{
            removeBnrAds();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();



    }

    /**
     * Requests a banner limited to content rated G and tagged as child directed; the listener adds
     * nothing beyond the default callbacks.
     */
    public void setBnrAds(){
        Bundle extras = new Bundle();
        // 유해 광고 필터링
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true).build();
        AdView mAdView1 = view.findViewById(R.id.adView1);
        mAdView1.loadAd(adRequest);
        mAdView1.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i){
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdOpened(){
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication(){
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed(){
                super.onAdClosed();
            }
        });
    }

    /**
     * Clears the ad view and sets it GONE so it takes no layout space.
     */
    public void removeBnrAds(){
        AdView mAdView = view.findViewById(R.id.adView1);
        mAdView.removeAllViews();
        mAdView.setVisibility(View.GONE);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        int num, total;
        private String imageUrl, imageSeq;

        public DownloadImageTask(String imageUrl, String imageSeq, int num, int total) {

            this.imageUrl = imageUrl;
            this.imageSeq = imageSeq;
            this.num = num;
            this.total = total;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Tasks run one at a time; a failed load then returns null, not the last task's image.
            mBitmapImage = null;
            try {
                //내부 캐쉬 이미지 체크
                boolean fileChk = FilesystemHelper.CheckIfFileExist(getContext(), imageSeq + "_thumb.png");

                if(fileChk){
                    //내부 이미지 로딩
                    mBitmapImage = FilesystemHelper.LoadBitmapFromFileSystem(getContext(), imageSeq + "_thumb.png");
                }else{
                    //네트워크 이미지 로딩
                    try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                        mBitmapImage = BitmapFactory.decodeStream(in);
                    }
                    FilesystemHelper.SaveBitmapToFileSystem(getContext(), mBitmapImage, imageSeq + "_thumb.png", 30);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mBitmapImage;
        }

        protected void onPostExecute(Bitmap result) {
            listCnt = total;
            // A total of 200 would keep the bitmap out of mBitmap. With any other total, each
            // result, null included, is appended, so indexes stay in step with the seqs.
            if(listCnt != 200){mBitmap.add(result);}

            if (num == listCnt-1) {
                initPager(num);
            }
        }
    }
    /**
     * Runs once, when the last task finishes. It reads mViewPager's width, which is 0 before
     * layout, and a width of 0 skips the tablet padding.
     */
    private void initPager(int i) {
        //추천 팩 화살표 셋팅
        arrow_layout = view.findViewById(R.id.arrow_layout);
        arrow_left = view.findViewById(R.id.arrow_left);
        arrow_left.setVisibility(View.INVISIBLE);
        arrow_right = view.findViewById(R.id.arrow_right);
        arrow_layout.bringToFront();
        arrow_left.bringToFront();
        arrow_right.bringToFront();

        mCardAdapter = new CardPagerAdapter();

        int height = getResources().getDisplayMetrics().heightPixels;	// 디바이스 스크린의 세로

        //태블릿 가운데 정렬용
        if(mViewPager.getWidth() > 2100 && height < 1100) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                mViewPager.setPaddingRelative(600, 0, 600, 0);
                mViewPager.setPadding(600, 0, 600, 0);
            }
        }

        for (int j = 0; j < listCnt; j++) {
            mCardAdapter.addCardItem(new CardItem(mBitmap.get(j), mGlovalVariavles.getArrayFileSeq().get(j), j));
            if (mBitmap.get(j) != null) mBitmap.get(j).recycle(); // null: its image failed
        }

        mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter, mGlovalVariavles, arrow_left, arrow_right);
        mCardShadowTransformer.enableScaling(true);

        mViewPager.setAdapter(mCardAdapter);
        mViewPager.setPageTransformer(false, mCardShadowTransformer);
        // Keeps three pages on each side of the current one in memory, so neighbouring cards stay
        // built.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(0);
        // Arrow visibility is set here for page 0 only; this class does not call it again when the
        // page changes.
        checkArrowState();

        // Each arrow tap moves one page with a smooth scroll; ViewPager clamps a move past either
        // end.
        arrow_left.setOnClickListener(v -> {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        });
        arrow_right.setOnClickListener(v -> {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        });

        if(mGlovalVariavles.getDelayTime() <1 ){LoadingHelper.progressOFF();}

    }

    /**
     * Hides the right arrow on the last card and the left arrow on the first; with a single card
     * both are hidden.
     */
    private void checkArrowState(){
        if(mViewPager.getCurrentItem() == mCardAdapter.getCount()-1){arrow_right.setVisibility(View.INVISIBLE);}
        else{arrow_right.setVisibility(View.VISIBLE);}

        if(mViewPager.getCurrentItem() == 0){arrow_left.setVisibility(View.INVISIBLE);}
        else{arrow_left.setVisibility(View.VISIBLE);}
    }
}
