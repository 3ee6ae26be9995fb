/*
 * Robolectric tests of the main activity's startup and failure handling. Each test launches the
 * activity through AppStart, then drives the core service or the WebView client by hand. Results
 * are read from the WebView shadow and from the failure panel, which is the last child of the
 * activity's root view. In that panel, child 1 holds the message text and child 3 is the retry
 * control. Several tests point the application's native library directory at a temporary or stub
 * folder before starting the core, so the core program is looked up there.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoreStartupTest {
    /**
     * Set by each test. panel() and message() read whichever activity it holds now, and that
     * changes when the activity is recreated.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        // Runs after every test, even a failing one, so a core process started by one test is not
        // still up in the next.
        AppStart.stopCore();
    }

    @Test
    public void launchLoadsTheCorePageAndMarksItReady() {
        controller = AppStart.launch();
        WebView web = AppStart.webView(controller.get());
        // Readiness shows three ways: the exact endpoint URL is loaded, the panel is hidden, and
        // the page is told to resume.
        assertEquals(CoreService.endpoint().url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, panel().getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("resumeFromBackground"));
    }

    @Test
    public void startupErrorShowsAndRetryStartsAgain() throws Exception {
        // An empty directory holds no core program, so a start from it must fail.
        File empty = Files.createTempDirectory("core").toFile();
        controller = AppStart.launch(null, false);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = empty.getPath();
        // Stops the core the launch started, so the next start reads the changed library
        // directory.
        AppStart.stopCore();
        View retry = panel().getChildAt(3);
        // Clicking retry only requests a start. startRequestedCore runs it, and waitFor polls,
        // with a bound of 50, until the retry control shows again.
        retry.performClick();
        AppStart.startRequestedCore();
        AppStart.waitFor(50, () -> retry.getVisibility() == View.VISIBLE);
        assertEquals("本机服务无法启动，请重试", message());
        // With the stub directory restored, the second retry can start the core.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/core").getAbsolutePath();
        retry.performClick();
        // The recorded startup error is cleared as soon as retry is clicked, before the core has
        // run again.
        assertNull(CoreService.startupError());
        AppStart.startRequestedCore();
        WebView web = AppStart.webView(controller.get());
        AppStart.waitFor(50, () -> CoreService.endpoint().url.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void statusOfAnotherInstanceIsAMismatch() throws Exception {
        File dir = Files.createTempDirectory("core").toFile();
        File program = new File(dir, CoreService.PROGRAM);
        // A shell wrapper runs the stub core but passes "other" in place of its fourth argument.
        // The core then reports a status that does not match this instance.
        Files.writeString(program.toPath(), "#!/bin/sh\nexec " + new File("stubs/core/"
                + CoreService.PROGRAM).getAbsolutePath() + " $1 $2 $3 other $5 $6\n");
        // The wrapper has to be executable to run at all.
        program.setExecutable(true);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
        AppStart.stopCore();
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.startRequestedCore();
        AppStart.waitFor(50, () -> panel().getChildAt(3).getVisibility() == View.VISIBLE);
        assertEquals("本机服务版本不匹配，请重试", message());
    }

    @Test
    public void mainFrameErrorShowsTheFailurePanel() {
        controller = AppStart.launch();
        WebView web = AppStart.webView(controller.get());
        // A dynamic proxy answers getUrl with the endpoint URL. Every other method it is asked
        // answers true, so the error is reported against the endpoint page itself.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(CoreService.endpoint().url) : (Object) true);
        // A connect error on the endpoint page must show the connection-failure message, not the
        // startup one.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override public CharSequence getDescription() {
                return "refused";
            }
        });
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals("本机服务连接失败，请重试", message());
    }

    @Test
    public void backAsksThePageThenOffersExitWhichStopsTheCore() {
        controller = AppStart.launch();
        MainActivity activity = controller.get();
        WebView web = AppStart.webView(activity);
        // The first back press only asks the page, through requestBack(). The page's answer
        // arrives through the JavaScript callback.
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("requestBack()"));
        // An answer of "true" means the page handled back itself, so no exit dialog appears.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        // An answer of "false" means the page did not handle back, so the exit dialog opens.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Idling runs posted work first. After that the negative button must hold focus.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isFocused());
        // Confirming the dialog both stops the core service and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(CoreService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rendererLossRecreatesAtMostOnceAMinute() {
        controller = AppStart.launch();
        MainActivity first = controller.get();
        // The first renderer loss recreates the activity, so the controller now holds a new
        // instance.
        loseRenderer();
        assertNotSame(first, controller.get());
        // Brings the recreated activity to its ready state before the second loss.
        AppStart.startRequestedCore();
        AppStart.finishPage(AppStart.webView(controller.get()));
        MainActivity second = controller.get();
        // A second loss within the minute does not recreate. It leaves the panel up with the
        // renderer message and a retry control.
        loseRenderer();
        assertSame(second, controller.get());
        assertEquals("界面运行异常，播放已停止，请重试", message());
        assertEquals(View.VISIBLE, panel().getChildAt(3).getVisibility());
        // After 61 seconds the one-minute window has passed, so a retry click recreates the
        // activity again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        panel().getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(second, controller.get());
    }

    @Test
    public void launchesBelowAndroid13WithItsNotExportedReceivers() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by later tests, which is why the finally block puts the
        // real value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Grants every permission the package requests before it launches.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            controller = AppStart.launch();
            assertEquals(CoreService.endpoint().url,
                    shadowOf(AppStart.webView(controller.get())).getLastLoadedUrl());
            List<String> actions = new ArrayList<>();
            // Collects the actions of every registered receiver, so both install-result receivers
            // can be checked on this older path.
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
            }
            assertTrue(actions.contains(UpdateInstallReceiver.ACTION_RESULT));
            assertTrue(actions.contains(RecommendedAppInstallReceiver.ACTION_RESULT));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void loseRenderer() {
        WebView web = AppStart.webView(controller.get());
        // A return of true tells WebView the app handled the lost renderer. Idling then runs any
        // recreation the loss posted.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web,
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() {
                        return true;
                    }

                    @Override public int rendererPriorityAtExit() {
                        return 0;
                    }
                }));
        assertEquals(View.VISIBLE, panel().getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup panel() {
        // Depends on the layout order MainActivity builds: the panel is the last child of the
        // content view's first child.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    private String message() {
        return ((TextView) panel().getChildAt(1)).getText().toString();
    }

}
