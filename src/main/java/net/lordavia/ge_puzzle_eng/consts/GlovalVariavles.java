/*
 * Keeps app-wide state in the Application object, so every activity that casts getApplication()
 * reaches the same instance. onCreate builds the Firebase Analytics instance and the
 * BillingModule. The BillingModule constructor seeds the purchase map, and its callbacks later set
 * piece25, allInOneCode and purchase-map entries. The other fields are plain getters and setters
 * that screens fill: the current pack's file seqs, the chosen image, the content list and the shop
 * fragment. The list and map getters return the live collections, so any caller's change is seen
 * by all.
 */
package net.lordavia.ge_puzzle_eng.consts;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import net.lordavia.ge_puzzle_eng.models.ContentListResponse;
import net.lordavia.ge_puzzle_eng.util.BillingModule;
import net.lordavia.ge_puzzle_eng.view.FragmentShop;

/**
 * State shared by every screen: who the user is, the current pack and item, ads and purchases.
 */
public class GlovalVariavles extends Application {
    private String deviceId;
    private String userId;
    private String nationCode;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * File seqs of the chosen pack, in order. Callers clear the list before refilling it, so
     * choosing the same pack twice still leaves one copy of each seq.
     */
    private ArrayList<Integer> arrayFileSeq = new ArrayList<>();
    // "Y" turns the ads off.
    private String adPermission = "N";
    /**
     * "N" until a piece25 purchase or restore sets it to "Y" through BillingModule.
     */
    private String piece25 = "N";
    /**
     * Stays null until an allinonepack purchase or restore sets it to "Y".
     */
    private String allInOneCode;
    // "Y" until the home list is built.
    private String firstStart = "Y";
    private int delayTime = 0;
    private int curItem = 0;
    // No pack is current until one is chosen.
    private int curPackId = -1;
    /**
     * The bitmap that PuzzlePlayActivity cuts into pieces. Only the reference is kept.
     */
    private Bitmap selectItemBitmapImg;
    // The latest content list, whose promo popup MainActivity shows.
    private ContentListResponse contentList;
    /**
     * BillingModule calls purchaseComplete on it after a purchase, but only when it is not null.
     */
    private FragmentShop fragmentShop;
    // Product id to its Google Play purchase state; "0" is purchased.
    private HashMap<String, String> purchaseMap = new HashMap<>();
    /**
     * Null until onCreate runs; MainActivity reads its public bp field for prices and activity
     * results.
     */
    public BillingModule billingModule;

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The BillingModule constructor writes "-1" into purchaseMap for each of its product ids
        // before the billing processor is created.
        billingModule = new BillingModule(this);
    }

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getDeviceId_2() { return deviceId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getUserId_2() { return userId; }

    public void setNationCode(String nationCode) { this.nationCode = nationCode; }

    public String getNationCode() { return nationCode; }

    public FirebaseAnalytics getmFirebaseAnalytics() { return mFirebaseAnalytics; }

    /**
     * Callers clear the list and then add seqs one at a time to rebuild it.
     */
    public void clearContFileSeq() { arrayFileSeq.clear(); }

    public void addContFileSeq(int fileSeq) { arrayFileSeq.add(fileSeq); }

    public ArrayList<Integer> getArrayFileSeq() { return arrayFileSeq; }

    public void setAdPermission(String adPermission) { this.adPermission = adPermission; }

    public String getAdPermission() { return adPermission; }

    public void setPiece25(String piece25) { this.piece25 = piece25; }

    public String getPiece25() { return piece25; }

    public void setAllInOneCode(String allInOneCode) { this.allInOneCode = allInOneCode; }

    public String getAllInOneCode() { return allInOneCode; }

    public void setFirstStart(String firstStart) { this.firstStart = firstStart; }

    public String getFirstStart() { return firstStart; }

    public void setDelayTime(int delayTime) { this.delayTime = delayTime; }

    public int getDelayTime() { return delayTime; }

    public void setCurItem(int curItem) { this.curItem = curItem; }

    public int getCurItem() { return curItem; }

    public void setCurPackId(int curPackId) { this.curPackId = curPackId; }

    public int getCurPackId() { return curPackId; }

    public void setSelectItemBitmapImg(Bitmap selectItemBitmapImg) { this.selectItemBitmapImg = selectItemBitmapImg; }

    public Bitmap getSelectItemBitmapImg() { return selectItemBitmapImg; }

    public void setContentList(ContentListResponse contentList) { this.contentList = contentList; }

    public ContentListResponse getContentList() { return contentList; }

    public void setFragmentShop(FragmentShop fragmentShop) { this.fragmentShop = fragmentShop; }

    public FragmentShop getFragmentShop() { return fragmentShop; }

    /**
     * Returns the live map, which BillingModule writes "0" into for owned products.
     */
    public HashMap<String, String> getPurchaseMap() { return purchaseMap; }
}
