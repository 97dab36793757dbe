/*
 * Runs the app's start-up as a single Robolectric test method. It follows the chain of activities
 * from the launcher intent to MainActivity, building each one from the intent the previous one
 * started and saving a PNG of its window and any showing dialog. Where a screen waits for input,
 * it acts for the user. Network access is cut twice: the active network is cleared, and the JVM's
 * HTTP proxy properties point at a port nothing listens on. The finally block prints the names
 * collected in reached, in order, and clears the proxy properties again.
 */
package com.selrelio.justvideodownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.DexterActivity;
import com.selrelio.justvideodownload.activity.IntroActivity;
import com.selrelio.justvideodownload.activity.MainActivity;
import com.selrelio.justvideodownload.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn -B test -Pstart), not a test: starts the app as the launcher does and plays
 * only the host's part (the process-start provider, starting the activities the app asks for, the user's
 * "allow" at the permission prompt and "done" at the end of the intro) until the main screen shows.
 * Saves target/screens/&lt;screen&gt;.png of every screen reached and prints the screens.
 * The host is offline (the catalogue comes from the app's bundled copy), and any http(s) the app still
 * tries goes to a closed port on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The path is relative to the working directory, so under Maven the PNGs land in
     * target/screens.
     */
    private static final File SCREENS = new File("target/screens");
    private final List<String> reached = new ArrayList<>();
    private Application app;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SCREENS.mkdirs();
        // Old PNGs are deleted so the folder holds only this run's screens; listFiles gives null
        // if SCREENS is not a directory, which stops the run here.
        for (File old : SCREENS.listFiles()) old.delete();
        int closedPort;
        // Binding to port 0 lets the system choose a free port; the socket closes at once, so
        // connections to that port are refused rather than left hanging.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        for (String scheme : new String[]{"http", "https"}) {
            // Clients that honour the standard http and https proxy properties send their requests
            // to the closed port and fail quickly.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(closedPort));
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // created by Android at process start (lifecycle-process): reports the app's ON_START
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        // This is the launcher's intent shape, ACTION_MAIN with CATEGORY_LAUNCHER, aimed
        // explicitly at SplashActivity.
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        try {
            while (true) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(cls, next).setup().get();
                String name = cls.getSimpleName();
                save(activity.getWindow().getDecorView(), name);
                // getLatestDialog may return a dialog from an earlier screen, so it is saved only
                // while it is still showing.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) save(dialog.getWindow().getDecorView(), name + "-dialog");
                // The loop stops only after MainActivity has been saved, so the final screen is
                // captured too.
                if (activity instanceof MainActivity) break;
                if (activity instanceof IntroActivity) finishIntro((IntroActivity) activity);
                if (activity instanceof DexterActivity) allow((DexterActivity) activity);
                // TestUtil.waitFor polls until an activity start is recorded, and the loop then
                // follows that intent.
                next = nextStarted();
            }
        } finally {
            System.out.println("Screens reached: " + String.join(" -> ", reached) + " (PNGs in target/screens/)");
            for (String scheme : new String[]{"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    /** The user swipes through the slides and presses done. */
    private void finishIntro(IntroActivity intro) throws Exception {
        View root = intro.getWindow().getDecorView();
        ViewPager pager = find(root, ViewPager.class);
        // The loop starts at 1 because page 0 is already in the activity screenshot, so a pager
        // with n pages saves slides 2 to n.
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page scrolls in
            save(root, "IntroActivity-slide" + (i + 1));
        }
        // The text match is exact and case-sensitive; if no button reads DONE, findText returns
        // null and the click throws.
        findText((ViewGroup) root, "DONE").performClick();
    }

    /** The user allows what the permission prompt asks for. */
    private void allow(DexterActivity prompt) {
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        // Granting in the shadow application first makes later permission checks agree with the
        // result delivered below.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Every requested permission is reported as granted, under the original request code so
        // the prompt matches the result to its own request.
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    private Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // The intent is stored inside the condition because getNextStartedActivity removes it from
        // the queue, so it could not be read a second time.
        TestUtil.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first and pre-order: the root itself can match, and the first match in child order
        // wins.
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Button findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only descendants are checked; the group passed in is never tested as a Button
            // itself.
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = findText((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void save(View root, String name) throws Exception {
        int w = root.getWidth(), h = root.getHeight();
        // A window that was never laid out has zero size; it is then measured and laid out at
        // 720x1280 pixels, which is 360x640 dp at xhdpi's scale of 2, the same size as the @Config
        // qualifiers.
        if (w == 0 || h == 0) {
            w = 720;
            h = 1280;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name is recorded before the file is written, so a failed write still shows up in the
        // printed path.
        reached.add(name);
        // A repeated name overwrites its file, so an activity visited twice keeps only its last
        // screenshot.
        File out = new File(SCREENS, name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
