/*
 * Runs the launch sequence: it plays an intro video, checks the account and phone state
 * permissions, then derives a device id and moves on to MainActivity. In parallel, onCreate starts
 * a background comparison of the store page version with the installed one and opens the store
 * listing when the store version is newer. When the video ends, either the permission check starts
 * at once through TedPermission, or the video is removed to leave the info popup, whose OK button
 * runs the same check. permissionlistener then fills the shared GlovalVariavles application object
 * and either proceeds or, on denial, closes the screen.
 */
package net.lordavia.ge_puzzle_eng;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PushStartActivity extends AppCompatActivity{
    private FirebaseAnalytics mFirebaseAnalytics;
    GlovalVariavles mGlovalVariavles;
    RelativeLayout fLayout;
    VideoView videoView;
    TextView videoViewBg;
    LinearLayout infoPopup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        mGlovalVariavles = (GlovalVariavles) getApplication();
        getMarketVersion(getPackageName());
        // The dynamic link, if any, is fetched, but the success listener ignores its data.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    }
                });
        videoView = findViewById(R.id.videoView_logo);
        videoViewBg = findViewById(R.id.StartTxtBg);
        infoPopup = findViewById(R.id.InfoPopup);
        // playVideo sets its own completion listener afterwards, and a VideoView keeps only one,
        // so the listener set here is replaced.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
            }
        });
        playVideo(videoView);
        fLayout = findViewById(R.id.startActivity);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the intro clip packaged as a raw resource, addressed through an android.resource path
     * built from the package name.
     */
    public void playVideo(View v) {
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.intro;
        videoView.setVideoPath(uriPath);
        videoView.requestFocus();
        videoView.start();
        // When the clip ends, this decides whether the info popup is shown first.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                int accountsPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.GET_ACCOUNTS);
                int phoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
                // On API 23 and up, already granted permissions mean the popup is skipped and the
                // check runs directly. Otherwise the video and its background are removed, leaving
                // the popup until onClickOk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (accountsPermission == PackageManager.PERMISSION_GRANTED && phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                        fLayout.removeView(infoPopup);
                        TedPermission.with(getApplication())
                                .setPermissionListener(permissionlistener)
                                .setDeniedMessage("해당 권한은 [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
                                .setPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE)
                                .check();
                    }else{
                        fLayout.removeView(videoView);
                        fLayout.removeView(videoViewBg);
                    }
                } else {
                    // Below API 23, a stored InstallCheck value decides instead whether the popup
                    // is skipped. That value is written on the first grant.
                    SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
                    String installCheck = pref.getString("InstallCheck", "");
                    if (installCheck != "" && installCheck != null) {
                        fLayout.removeView(infoPopup);
                        TedPermission.with(getApplication())
                                .setPermissionListener(permissionlistener)
                                .setDeniedMessage("해당 권한은 [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
                                .setPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE)
                                .check();
                    }else{
                        fLayout.removeView(videoView);
                        fLayout.removeView(videoViewBg);
                    }
                }
            }
        });
    }


    /**
     * Reacts to the permission check. The grant path builds the device id and the denial path
     * shows a message and closes the screen.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            final Intent intent = getIntent();

            TelephonyManager tManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            try {
                String push_seq = intent.getStringExtra("push_seq");
                if(push_seq != null && !push_seq.isEmpty()){
                    mFirebaseAnalytics.setUserProperty("push_seq", push_seq);
                }
                // Starting values, used when a lookup throws before assigning.
                String tmDevice = "null", tmSerial = "null";
                try {
                    // The "" + prefix also turns a null id into the text "null".
                    tmDevice = "" + tManager.getDeviceId();
                    tmSerial = "" + tManager.getSimSerialNumber();
                } catch (SecurityException denied) {
                    // Newer platforms deny these ids; a denied one counts as null, the text "null".
                }
                String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
                // Builds the UUID from hashes. The most significant 64 bits come from the Android
                // id hash. The least significant bits combine the device id hash, shifted up 32,
                // with the SIM serial hash by OR. The same inputs always give the same id.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
                String deviceId = deviceUuid.toString();
                // The same id becomes both the device id and the user id in the shared application
                // object, and also the analytics device_id property.
                mGlovalVariavles.setDeviceId(deviceId);
                mFirebaseAnalytics.setUserProperty("device_id", deviceId);
                mGlovalVariavles.setUserId(deviceId);
                Locale systemLocale = getApplicationContext().getResources().getConfiguration().locale;
                // Country code from the system locale, such as US for en_US.
                mGlovalVariavles.setNationCode(systemLocale.getCountry());

                // Moves on to MainActivity only when getDeviceId_2 already returns a value. The
                // install marker below is still written in that case, because finish does not stop
                // this method.
                if (mGlovalVariavles.getDeviceId_2() != null) {
                    if (mGlovalVariavles.getmFirebaseAnalytics() != null) {
                        mGlovalVariavles.getmFirebaseAnalytics().setUserId(mGlovalVariavles.getDeviceId_2());
                    }
                    StartMainActivity();
                }

                SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
                String installCheck = pref.getString("InstallCheck", "");
                // On the first grant, records InstallCheck as Y; later starts below API 23 use it
                // to skip the info popup.
                if (installCheck == "" || installCheck == null) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("InstallCheck", "Y");
                    editor.commit();
                    mFirebaseAnalytics.setUserProperty("InstallCheck", "Y");
                }

            } catch (SecurityException e) {
                e.printStackTrace();
            }
       }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(getApplicationContext(), R.string.permission_read_state_denied, Toast.LENGTH_SHORT).show();
			finish();
        }
    };

    /**
     * Opens MainActivity with the slide_in_top and slide_out_bottom animations and closes this
     * screen, so back does not return to it.
     */
    public void StartMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top,
                R.anim.slide_out_bottom);
        finish();
    }

    /**
     * Handler for the info popup's OK button: it hides the popup and starts the same permission
     * check as the automatic path.
     */
    public void onClickOk(View v){
        fLayout.removeView(infoPopup);
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("해당 권한은 [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
                .setPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE)
                .check();
    }

    /**
     * Runs on a new thread because Jsoup does blocking network I/O, which Android does not allow
     * on the main thread.
     */
    public void getMarketVersion(final String packageName){
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    Document doc = Jsoup
                            .connect("https://play.google.com/store/apps/details?id="+ packageName)
                            .get();

                    // Takes the fourth .hAyfc block on the store page and reads its nested .htlgb
                    // text as the store version. With fewer than four blocks, the version stays
                    // empty.
                    Elements Els = doc.select(".hAyfc");
                    String version = "";
                    int i = 0;

                    for(Element elements : Els){
                        if (i == 3) {
                            version = elements.select(".htlgb .htlgb").text().trim();
                        }
                        i++;
                    }
                    // Stays empty if the package info lookup fails.
                    String current_version = "";
                    try {
                        PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(packageName, 0);
                        current_version =  packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Dotted versions compare part by part as numbers, so store "1.10" is newer
                    // than installed "1.9".
                    String[] storeParts = version.split("\\."), installedParts = current_version.split("\\.");
                    int version_sub = 0;
                    // Stops at the first differing part. With store "1.10" and installed "1.9",
                    // part 0 ties at 1 and part 1 gives 10 versus 9, so version_sub becomes 1. An
                    // empty store version becomes a single 0 part, so it is not newer than
                    // installed 1.9.
                    for (int k = 0; version_sub == 0 && k < Math.max(storeParts.length, installedParts.length); k++) {
                        version_sub = Long.compare(versionPart(storeParts, k), versionPart(installedParts, k));
                    }
                    // Only a newer store version opens the store listing.
                    if(version_sub > 0) {
                        Uri uri = Uri.parse("market://details?id=" +
                                packageName);

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    // Part k of a dotted version as a number: its non-digits dropped, 0 when empty or missing.
    private static long versionPart(String[] parts, int k) {
        // Prefixing "0" lets an all-letter part such as "beta" parse as 0 instead of throwing;
        // "2b" becomes "02", that is 2.
        return k < parts.length ? Long.parseLong("0" + parts[k].replaceAll("\\D", "")) : 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
        super.onActivityResult(requestCode, resultCode, results);
        // For request 900, the authAccount extra becomes the analytics and app user id before
        // moving on. A null result ends the launch with a message.
        switch (requestCode) {
            case 900:
                if (results != null) {
                    Bundle bundle = results.getExtras();
                    String authAccount = bundle.getString("authAccount");
                    mFirebaseAnalytics.setUserId(authAccount);
                    mGlovalVariavles.setUserId(authAccount);
                    StartMainActivity();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_read_state_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }
}
