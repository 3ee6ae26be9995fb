package rocks.aston.hongguotv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import rocks.aston.hongguotv.stubs.TvProviderStandIn;

/**
 * The start: launches MainActivity under Robolectric and plays only the system's part (the
 * native library folder, the service start, the WebView's page-finished callback). Run it with
 * `mvn test -Dtest=AppStart`; the plain test command does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "television")
public class AppStart {
    private static ServiceController<CoreService> core;

    @Test
    public void run() throws Exception {
        TvProviderStandIn.register();
        ActivityController<MainActivity> controller = launch(null, false);
        MainActivity activity = controller.get();
        WebView web = webView(activity);
        screenshot(activity, "target/start-loading.png");
        finishPage(web);
        View panel = (View) ((ViewGroup) web.getParent()).getChildAt(2);
        System.out.println("startup panel: " + (panel.getVisibility() == View.VISIBLE
                ? "shown" : "hidden") + ", message: "
                + ((TextView) ((ViewGroup) panel).getChildAt(1)).getText());
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        screenshot(activity, "target/start.png");
    }

    /** MainActivity launched with the core running and its page finished: the page is ready. */
    static ActivityController<MainActivity> launch() {
        return launch(null, true);
    }

    /** Launches with the given intent (null for the launcher's), then waits for the page load. */
    static ActivityController<MainActivity> launch(Intent intent, boolean finish) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/core").getAbsolutePath();
        stopCore();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        startRequestedCore();
        WebView web = webView(controller.get());
        waitFor(50, () -> shadowOf(web).getLastLoadedUrl() != null);
        if (finish) finishPage(web);
        return controller;
    }

    /** Plays the system's part for a service start the app asked for, if any. */
    static void startRequestedCore() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null) return;
        if (core == null) core = Robolectric.buildService(CoreService.class, started).create();
        core.withIntent(started).startCommand(0, 1);
    }

    /** Destroys the running core service, as the system does once the app stops it. */
    static void stopCore() {
        if (core != null) core.destroy();
        core = null;
    }

    /** Delivers the WebView's page-finished callback for the URL it loaded. */
    static void finishPage(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper in steps of stepMs until done holds; fails after 20 s. */
    static void waitFor(long stepMs, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }
}
