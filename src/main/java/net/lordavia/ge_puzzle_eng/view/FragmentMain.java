/*
 * Loads the list of content packs from the app's API and shows them as a horizontal list with
 * thumbnails. fetchContentList, started from onCreateView, stores the response in the global state
 * and sets the ad permission. It keeps only items of type "G" and queues one image task per kept
 * item, plus one per pack image seq. Thumbnail tasks fill mBitmapImage in list order. When the
 * last item's task finishes, initPager builds the adapter, hides the loader and calls
 * MainActivity. Pack image tasks only load or cache their images.
 */
package net.lordavia.ge_puzzle_eng.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.lordavia.ge_puzzle_eng.MainActivity;
import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.api.AppService;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;
import net.lordavia.ge_puzzle_eng.models.Content;
import net.lordavia.ge_puzzle_eng.models.ContentListResponse;
import net.lordavia.ge_puzzle_eng.util.helper.FilesystemHelper;
import net.lordavia.ge_puzzle_eng.util.helper.LoadingHelper;
import net.lordavia.ge_puzzle_eng.view.recyclerview.MainPackAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FragmentMain extends Fragment {
    View view;
    GlovalVariavles mGlovalVariavles;
    ViewPager mViewPager;
    Context ct;
    RecyclerView recyclerView;
    /**
     * Items of type G kept from the response, in response order; index i matches mBitmapImage
     * index i.
     */
    List<Content> mContent = new ArrayList<>();
    /**
     * Set to the kept item count, then overwritten with each finishing task's total (999 for pack
     * image tasks).
     */
    int listCnt;
    /**
     * File seqs fetched only to be cached: each kept item's contFileSeq above 0, plus the first
     * shopPopFileSeq above 0.
     */
    ArrayList<Integer> packImg = new ArrayList<>();
    ArrayList<Bitmap> mBitmapImage = new ArrayList<>();

    public FragmentMain(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_main_list, container, false);
        ct = container.getContext();
        mGlovalVariavles = (GlovalVariavles)getActivity().getApplication();

        mViewPager = view.findViewById(R.id.viewPager);

        recyclerView = view.findViewById(R.id.mainPackList);

        fetchContentList();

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
     * The request runs asynchronously. On failure only the stack trace is printed, and the loader
     * is left as it was.
     */
    public void fetchContentList() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPoints.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        AppService appService = retrofit.create(AppService.class);

        //카테고리 결정
        String cate = "2";
        Call<ContentListResponse> call = appService.fetchContentList(EndPoints.PACKAGE, cate, mGlovalVariavles.getDeviceId_2(), mGlovalVariavles.getUserId_2());
        call.enqueue(new Callback<ContentListResponse>() {
            @Override
            public void onResponse(Call<ContentListResponse> call, Response<ContentListResponse> response) {
                // Cleared before the body is read, even if parsing below fails. No pack is current
                // then, so a pack chosen again rebuilds its file seqs.
                mGlovalVariavles.clearContFileSeq();
                mGlovalVariavles.setCurPackId(-1);
                // A null body or result list throws into the catch below. The list is then never
                // built, and the loader goes as initPager would take it.
                try {
                    int size = response.body().getResult().size();
                    mGlovalVariavles.setContentList(response.body());

                    // Ads are turned off when the flag is "Y" or the code is "0001"; any other
                    // value, null included, gives "N".
                    if ("Y".equals(response.body().adFreeFl) || "0001".equals(response.body().adFreeCode)) {
                        mGlovalVariavles.setAdPermission("Y");
                    } else {
                        mGlovalVariavles.setAdPermission("N");
                    }

                    int shopCnt = 0;
                    for (int i = 0; i < size; i++) {
                        // Items of any type other than "G" are dropped, a null amountType too.
                        switch (String.valueOf(response.body().getResult().get(i).amountType())) {
                            case "G":
                                mContent.add((response.body().getResult().get(i)));
                                if (response.body().getResult().get(i).contFileSeq() > 0) packImg.add(response.body().getResult().get(i).contFileSeq());
                                // shopCnt limits the shop image to one. For example, G items
                                // (contFileSeq 5, shop 7) then (contFileSeq 0, shop 9) give
                                // packImg [5, 7].
                                if (shopCnt == 0 && response.body().getResult().get(i).shopPopFileSeq() > 0) {
                                    shopCnt++;
                                    packImg.add(response.body().getResult().get(i).shopPopFileSeq());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    listCnt = mContent.size();

                    //목록 썸네일 이미지 처리
                    for (int i = 0; i < listCnt; i++) {
                        // Each task gets its index and the kept count, so only the task for index
                        // listCnt-1 calls initPager. execute runs tasks one at a time, so by then
                        // every earlier thumbnail is in mBitmapImage. With no G items, no
                        // thumbnail task starts and initPager does not run.
                        new DownloadImageTask(EndPoints.IMAGE_RESOURCE + mContent.get(i).contImgFileSeq(), String.valueOf(mContent.get(i).contImgFileSeq()), i, listCnt).execute();
                    }

                    for (int i = 0; i < packImg.size(); i++) {
                        // Index 99 and total 999 mark pack image tasks. onPostExecute does not add
                        // their bitmaps, and since 99 never equals 998 they never call initPager;
                        // they only load and save the image.
                        new DownloadImageTask(EndPoints.IMAGE_RESOURCE + String.valueOf(packImg.get(i)), String.valueOf(packImg.get(i)), 99, 999).execute();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(mGlovalVariavles.getDelayTime() <1 ){LoadingHelper.progressOFF();}
                }
            }

            @Override
            public void onFailure(Call<ContentListResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Builds the list from mContent and mBitmapImage, turns the loader off when the delay time is
     * below 1, and marks the first start as done. The host activity must be a MainActivity, or the
     * casts at the end throw.
     */
    private void initPager(int i) {
        // The page may have been left (and this fragment removed) before its list loaded.
        if (!isAdded()) return;

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        MainPackAdapter adapter = new MainPackAdapter(getContext(), mBitmapImage, (ArrayList<Content>) mContent, mGlovalVariavles);
        recyclerView.setAdapter(adapter);

        if(mGlovalVariavles.getDelayTime() <1 ){LoadingHelper.progressOFF();}
        mGlovalVariavles.setFirstStart("N");

        ((MainActivity) getActivity()).removeMainImg();
        ((MainActivity) getActivity()).showPopupView();
    }

    /**
     * Loads one image from the internal file "<seq>_thumb.png" when it exists. Otherwise it
     * downloads the image and saves it to that file with the argument 30, so later runs read the
     * file.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        int num, total;
        private String imageUrl, imageSeq;
        private Bitmap bitmapImage;

        public DownloadImageTask(String imageUrl, String imageSeq, int num, int total) {

            this.imageUrl = imageUrl;
            this.imageSeq = imageSeq;
            this.num = num;
            this.total = total;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                //내부 캐쉬 이미지 체크
                boolean fileChk = FilesystemHelper.CheckIfFileExist(getContext(), imageSeq + "_thumb.png");

                if(fileChk){
                    //내부 이미지 로딩
                    bitmapImage = FilesystemHelper.LoadBitmapFromFileSystem(getContext(), imageSeq + "_thumb.png");

                }else{
                    //네트워크 이미지 로딩
                    try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                        bitmapImage = BitmapFactory.decodeStream(in);
                    }
                    FilesystemHelper.SaveBitmapToFileSystem(getContext(), bitmapImage, imageSeq + "_thumb.png", 30);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception is printed and the bitmap held so far is returned, null if nothing
            // loaded. That null is still added to the list and counted.
            return bitmapImage;
        }

        protected void onPostExecute(Bitmap result) {
            // For thumbnail tasks, total equals the kept count, so listCnt-1 is the last index.
            // For example, with 3 items, task 2 calls initPager.
            listCnt = total;
            if(listCnt != 999){mBitmapImage.add(result);}

            if (num == listCnt-1) {
                initPager(num);
            }
        }
    }
}
