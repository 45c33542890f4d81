package net.lordavia.ge_puzzle_eng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.facebook.internal.FacebookInitProvider;

import gameserver.GameServer;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The host's part of a run: what Android and the game server do around the app. */
public class Host {
    public static void prepare() {
        // Retrofit then hands its callbacks to the main looper, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        GameServer.start();
        try {
            // As on Android, URL.getContent() of an image is its InputStream, not an AWT image.
            URLConnection.setContentHandlerFactory(mime -> mime.startsWith("image/") ? new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            } : null);
            // The store's pages (https, play.google.com) come from the store stand-in on this
            // machine; every other https host from the JDK's own handler, which this URL holds.
            URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return "play.google.com".equals(url.getHost())
                            ? new URL("http", "127.0.0.1", GameServer.PORT, url.getFile()).openConnection()
                            : new URL(jdkHttps, url.toExternalForm()).openConnection();
                }
            });
        } catch (Error | IOException alreadySet) {
            // The JVM takes one factory of each kind; an earlier run in this JVM has set them.
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(FacebookInitProvider.class, "net.lordavia.ge_puzzle_eng.FacebookInitProvider");
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Waits for the store version checks that the start screens run on their own threads. */
    public static void awaitStoreCheck() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == PushStartActivity.class) t.join(30000);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    public static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The view that calls the onClick handler of that name in the layout. */
    public static View clickable(View root, String handler) {
        // The inflater hands android:onClick to the view as a DeclaredOnClickListener.
        View.OnClickListener listener = shadowOf(root).getOnClickListener();
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i), handler);
                if (found != null) return found;
            }
        }
        return null;
    }
}
