/*
 * Walks the app's launch path once and prints what each screen shows, asserting nothing. It starts
 * the launcher activity named in the manifest, waits for the store version check, ends the intro
 * video, grants the two permissions and taps OK. Robolectric does not start queued activities by
 * itself, so it then builds the main activity from the intent the start screen queued, reports its
 * pack list and splash image, and waits for the promo popup that screen opens.
 */
package net.lordavia.ge_puzzle_eng;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and prints each screen it reaches: `mvn -q test -Dtest=StartApp`.
 * The host does only its part: the launch, the video's end, the user's answer to the permission
 * prompt, the content provider that Android would create, and the store's page (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Host.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved by name from the manifest's launch intent, as Android
        // does.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Host.start(launcher, launch);
        VideoView video = start.findViewById(R.id.videoView_logo);
        System.out.println("Screen: " + launcher.getSimpleName() + ", intro video " + shadowOf(video).getVideoPath()
                + (video.isPlaying() ? " playing" : " stopped"));

        // The check runs on its own thread, so the test joins it before looking for a market
        // intent.
        Host.awaitStoreCheck();
        Intent market = shadowOf(start).getNextStartedActivity();
        System.out.println("Store version check: installed " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName
                + "; " + (market == null ? "no market intent" : "market intent " + market.getAction() + " " + market.getDataString()));

        // Calling the completion listener by hand stands for the video reaching its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        System.out.println("Video ended. Info popup shown: " + (start.findViewById(R.id.InfoPopup) != null));

        // The grant comes before the tap so that the OK handler takes its granted path.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        System.out.println("User taps OK on the popup and grants GET_ACCOUNTS and READ_PHONE_STATE.");
        Host.clickable(start.getWindow().getDecorView(), "onClickOk").performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("Start screen finished: " + start.isFinishing() + "; next: " + next.getComponent().getShortClassName());

        Activity main = Host.start(MainActivity.class, next);
        RecyclerView list = main.findViewById(R.id.mainPackList);
        // The list fills asynchronously; the wait ends once the adapter exists and at least one
        // row is laid out.
        Host.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        System.out.println("Screen: MainActivity, home list with " + list.getAdapter().getItemCount() + " packs"
                + ", splash image " + (main.findViewById(R.id.main_img).getVisibility() == View.GONE ? "removed" : "shown"));
        // The promo popup starts after the list loads, so the test idles until something is
        // queued.
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent popup = shadowOf(main).getNextStartedActivity();
        System.out.println("Promo popup opened: " + popup.getComponent().getShortClassName() + " imgSeq=" + popup.getIntExtra("imgSeq", 0)
                + " linkUrl=" + popup.getStringExtra("linkUrl"));
    }
}
