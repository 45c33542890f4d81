/*
 * Tests the launcher screen's start-up choices: the intro video, the permission popup, the device
 * identity, the store version check and the account result. setUp prepares the host for each test.
 * launch starts whatever activity the manifest marks as launcher, and grant gives the two
 * permissions the screen checks, so each test sets its grant state before launching.
 * assertMainOpenedAndFinished is the shared success ending: MainActivity queued and the start
 * screen finishing.
 */
package net.lordavia.ge_puzzle_eng;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.VideoView;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity as Android does. */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Host.start(type.asSubclass(Activity.class), intent);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    private static void assertMainOpenedAndFinished(Activity start) {
        // Takes the next queued start off the list, so it must follow any earlier reads that drain
        // other intents.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void launchPlaysIntroAndCompletionDependsOnPermissions() throws Exception {
        Activity start = launch();
        assertTrue(start instanceof PushStartActivity);
        VideoView video = start.findViewById(R.id.videoView_logo);
        // The path is built from the package name and a raw resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/2131623939", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        // Without the permissions, the end of the video shows the info popup, removes the video
        // and text background and starts nothing.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertNotNull(start.findViewById(R.id.InfoPopup));
        assertNull(start.findViewById(R.id.videoView_logo));
        assertNull(start.findViewById(R.id.StartTxtBg));
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());

        // With the permissions granted before launch, the end of the video skips the popup and
        // opens main at once.
        grant();
        Activity again = launch();
        VideoView video2 = again.findViewById(R.id.videoView_logo);
        shadowOf(video2).getOnCompletionListener().onCompletion(null);
        assertNull(again.findViewById(R.id.InfoPopup));
        assertMainOpenedAndFinished(again);
    }

    /** The permission grant and the device UUID rule, with known ids (the SIM serial left null). */
    @Test
    public void okGrantStoresIdentityAndOpensMain() throws Exception {
        // Fixed ids make the expected UUID computable inside the test.
        String androidId = "9774d56d682e549c", imei = "356938035643809";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        grant();
        Activity start = launch();
        Host.clickable(start.getWindow().getDecorView(), "onClickOk").performClick();

        // High 64 bits: ANDROID_ID hash; low: device-id hash on top, "null" (SIM serial) hash below.
        String hi = String.format("%016x", (long) androidId.hashCode());
        // The (long) cast on hi sign-extends the hash, so a negative one fills the top half with
        // f; lo instead packs two ints as eight hex digits each, with %08x writing negative ints
        // in two's complement.
        String lo = String.format("%08x%08x", imei.hashCode(), "null".hashCode());
        // Splits the 32 hex digits as 8-4-4-4-12: hi gives the first three groups and lo the last
        // two.
        String uuid = hi.substring(0, 8) + "-" + hi.substring(8, 12) + "-" + hi.substring(12) + "-"
                + lo.substring(0, 4) + "-" + lo.substring(4);
        GlovalVariavles globals = (GlovalVariavles) app;
        assertEquals(uuid, globals.getDeviceId_2());
        assertEquals(uuid, globals.getUserId_2());
        assertEquals("US", globals.getNationCode());
        // The OK path also records the install flag in the "pref" preferences.
        assertEquals("Y", app.getSharedPreferences("pref", 0).getString("InstallCheck", ""));
        assertNull(start.findViewById(R.id.InfoPopup));
        assertMainOpenedAndFinished(start);
    }

    /** Newer platforms deny the device id and SIM serial: they count as null and Main opens. */
    @Test
    public void deniedPhoneIdsStillOpenMain() throws Exception {
        // Makes the shadow TelephonyManager refuse the id reads; a device id must still be
        // produced.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        grant();
        Activity start = launch();
        Host.clickable(start.getWindow().getDecorView(), "onClickOk").performClick();
        assertNotNull(((GlovalVariavles) app).getDeviceId_2());
        assertMainOpenedAndFinished(start);
    }

    /** The store's page (the stand-in) against the installed version, compared as numbers. */
    @Test
    public void storeCheckOpensTheMarketOnlyForANewerVersion() throws Exception {
        // The game server reads store versions from the file the system property names, and each
        // case rewrites it.
        Path versions = Files.createTempFile("store", ".properties");
        System.setProperty("gameserver.storeVersions", versions.toString());
        try {
            assertEquals("1.0", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            // {installed (null: the manifest's, so those cases come first), store, market opened}
            String[][] cases = {{null, "1.1", "y"}, {null, "1.0", "n"}, {"1.9", "1.10", "y"}, {"1.10", "1.9", "n"}};
            // 1.9 against 1.10 opens the market, but 1.10 against 1.9 does not; as strings "1.9"
            // sorts after "1.10", so these cases show that the parts are compared as numbers.
            for (String[] c : cases) {
                if (c[0] != null) {
                    // This changes the installed version in the package manager for every later
                    // case too.
                    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = c[0];
                }
                Files.writeString(versions, app.getPackageName() + "=" + c[1]);
                Activity start = launch();
                Host.awaitStoreCheck();
                // After the join, idling runs anything the check posted to the main thread, before
                // the queue is read.
                ShadowLooper.idleMainLooper();
                Intent market = shadowOf(start).getNextStartedActivity();
                String name = c[0] + " vs " + c[1];
                if (c[2].equals("y")) {
                    assertNotNull(name, market);
                    assertEquals(name, Intent.ACTION_VIEW, market.getAction());
                    assertEquals(name, "market://details?id=" + app.getPackageName(), market.getDataString());
                } else {
                    assertNull(name, market);
                }
            }
        } finally {
            System.clearProperty("gameserver.storeVersions");
        }
    }

    @Test
    public void storeCheckThatFailsIsSkippedSilently() throws Exception {
        System.setProperty("gameserver.storeVersions", "no-such-file"); // the store page answers 404
        // A one-element array lets the handler lambda record a crash from the check thread.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // An exception thrown on the check thread would reach this handler instead of going
        // unseen.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            Activity start = launch();
            Host.awaitStoreCheck();
            assertNull("store check crashed", crash[0]);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(start).getNextStartedActivity());
            assertFalse(start.isFinishing());
            assertTrue(((VideoView) start.findViewById(R.id.videoView_logo)).isPlaying());
        } finally {
            // Both are restored in finally so later tests keep the original handler and no
            // versions file.
            Thread.setDefaultUncaughtExceptionHandler(old);
            System.clearProperty("gameserver.storeVersions");
        }
    }

    @Test
    public void accountResultSetsUserIdAndOpensMain() throws Exception {
        grant();
        Activity start = launch();
        // The grant sets mFirebaseAnalytics, which the result needs.
        Host.clickable(start.getWindow().getDecorView(), "onClickOk").performClick();
        // Drops the Main intent that the OK path queued, so only the result's own start is checked
        // later.
        shadowOf(start).getNextStartedActivity();
        Intent pick = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
        // The chooser goes out with request 900 and its result comes back under the same request.
        start.startActivityForResult(pick, 900);
        // Drops the chooser intent itself.
        shadowOf(start).getNextStartedActivity();
        // An OK result carrying an account name sets the user id to that name and opens main.
        shadowOf(start).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        ShadowLooper.idleMainLooper();
        assertEquals("player@example.com", ((GlovalVariavles) app).getUserId_2());
        assertMainOpenedAndFinished(start);
    }

    @Test
    public void deniedPermissionOrNullAccountShowsToastAndFinishes() throws Exception {
        // Without the permissions, tapping OK shows the denial toast, finishes the screen, opens
        // nothing and stores no device id.
        String denied = app.getString(R.string.permission_read_state_denied);
        Activity start = launch();
        Host.clickable(start.getWindow().getDecorView(), "onClickOk").performClick();
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertNull(((GlovalVariavles) app).getDeviceId_2());

        // Resetting the toasts means the next assertion can only see a toast from the second
        // screen.
        ShadowToast.reset();
        Activity other = launch();
        Intent pick = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
        other.startActivityForResult(pick, 900);
        shadowOf(other).getNextStartedActivity();
        // A cancelled result with no data shows the same denial toast and finishes without opening
        // main.
        shadowOf(other).receiveResult(pick, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
