/*
 * Robolectric tests of the JavaScript bridges the main activity gives its page, called by
 * reflection much as page script reaches them. They cover the diagnostics bridge's device readout
 * and television check, and the preferences bridge. The stop hook tears down the activity and the
 * core after each test. One test also calls it midway, to show that a preference outlives its
 * activity.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import java.lang.reflect.Method;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    private ActivityController<MainActivity> app;

    @After
    public void stop() {
        app.pause().stop().destroy();
        AppStart.stopCore();
    }

    /** Calls a bridge method as the page does (the diagnostics bridge is an anonymous class). */
    private Object call(String bridge, String name, Object... args) throws Exception {
        Object target = shadowOf(AppStart.webView(app.get())).getJavascriptInterface(bridge);
        // Takes the first public method with that name without checking parameter types.
        // setAccessible allows the call when the bridge's class is not public.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        // No method has that name, so the call fails with the name.
        throw new AssertionError(name);
    }

    @Test
    public void readDeviceOnlyOncePageReady() throws Exception {
        app = AppStart.launch(null, false);
        // Until the page has finished loading, readDevice returns an empty object.
        assertEquals("{}", call("HongguoTVDiagnostics", "readDevice"));
        AppStart.finishPage(AppStart.webView(app.get()));
        JSONObject device = new JSONObject((String) call("HongguoTVDiagnostics", "readDevice"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, device.getInt("sdk"));
        assertEquals("0.2.180", device.getString("app_version"));
    }

    @Test
    public void isTelevisionByLeanbackFeature() throws Exception {
        app = AppStart.launch();
        // With no leanback feature and no television UI mode, the answer is false. Either one
        // alone makes it true, as this test and the next show.
        assertEquals(false, call("HongguoTVDiagnostics", "isTelevision"));
        shadowOf(app.get().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(true, call("HongguoTVDiagnostics", "isTelevision"));
    }

    @Test
    @Config(qualifiers = "television")
    public void isTelevisionByUiMode() throws Exception {
        app = AppStart.launch();
        assertEquals(true, call("HongguoTVDiagnostics", "isTelevision"));
    }

    @Test
    public void preferenceKeptAcrossActivities() throws Exception {
        app = AppStart.launch();
        call("HongguoTVPreferences", "set", "speed", "1.5");
        // Ends the first activity and its core before a new launch reads the value back.
        stop();
        app = AppStart.launch();
        assertEquals("1.5", call("HongguoTVPreferences", "get", "speed"));
        // A key that was never set reads as the empty string.
        assertEquals("", call("HongguoTVPreferences", "get", "fit"));
    }
}
