/*
 * Robolectric tests of how the main activity routes remote-control and media keys to the page.
 * Each test launches the activity and plays the page's part through its input bridge. Through that
 * bridge it sets the navigation target, search or account editing, and the playback-page flag. A
 * key is then dispatched, and the last script evaluated on the WebView is read back. Before each
 * key the helpers evaluate "-" as a marker, so a result of "-" means the key sent nothing to the
 * page.
 */
package rocks.aston.hongguotv;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InputKeyRoutingTest {
    /**
     * Prefix of every call made on the page object. The && guard makes the script do nothing when
     * that object is absent.
     */
    private static final String PAGE = "window.HongguoTV && window.HongguoTV.";
    private ActivityController<MainActivity> app;
    private WebView web;
    private MainActivity.InputBridge input;

    @Before
    public void ready() {
        app = AppStart.launch();
        web = AppStart.webView(app.get());
        // The bridge the page reaches as HongguoTVInput. Calling its methods here does what page
        // script would.
        input = (MainActivity.InputBridge) shadowOf(web).getJavascriptInterface("HongguoTVInput");
    }

    @After
    public void stop() {
        app.get().finish();
        app.pause().stop().destroy();
        AppStart.stopCore();
    }

    /** Sends one key event and returns what it sent to the page ("-" for nothing). */
    private String key(int action, int code, int repeat) {
        web.evaluateJavascript("-", null);
        // The activity must report the key as consumed, even when it sends nothing.
        assertTrue(app.get().dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat)));
        return page();
    }

    private String preIme(int action) {
        // Back goes through onKeyPreIme here, the path it takes while an input method may hold the
        // key.
        web.evaluateJavascript("-", null);
        assertTrue(web.onKeyPreIme(KEYCODE_BACK, new KeyEvent(action, KEYCODE_BACK)));
        return page();
    }

    private String page() {
        // Idling runs scripts posted to the main looper, so the read sees them.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Setting the target alone does not route horizontal or confirm keys, as the later test shows.
     * A search edit must first be started and finished.
     */
    private void armRemoteNavigation() {
        input.startSearchEditing();
        input.finishEditing();
        input.setRemoteNavigationTarget(true);
        page();
    }

    @Test
    public void askedDpadKeyReachesPageAndItsUpIsSwallowed() {
        armRemoteNavigation();
        // 21, 22 and 66 are the DPAD left, DPAD right and ENTER key codes. The boolean is true for
        // a repeat.
        assertEquals(PAGE + "remoteKey(21,false)", key(ACTION_DOWN, KEYCODE_DPAD_LEFT, 0));
        assertEquals(PAGE + "remoteKey(21,true)", key(ACTION_DOWN, KEYCODE_DPAD_LEFT, 1));
        // The up of a routed key is consumed but sends nothing.
        assertEquals("-", key(ACTION_UP, KEYCODE_DPAD_LEFT, 0));
        // The up was swallowed once; a second, unpaired up is passed on.
        assertFalse(app.get().dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_DPAD_LEFT)));
    }

    @Test
    public void searchEditingRepairsRendererFocusOnlyWhenAskedToClearFirst() throws Exception {
        // Reflection reads the activity's private focus policy so its state can be checked
        // directly.
        java.lang.reflect.Field field =
                MainActivity.class.getDeclaredField("searchInputFocusPolicy");
        field.setAccessible(true);
        SearchInputFocusPolicy focus = (SearchInputFocusPolicy) field.get(app.get());
        // The page's input already has focus: the one repair stays unused.
        input.beginSearchEditing(false);
        page();
        assertTrue(focus.shouldRepairRendererFocus(false));
        focus.onEditingFinished();
        // startSearchEditing spends the one repair, so afterwards the policy declines it.
        input.startSearchEditing();
        page();
        assertFalse(focus.shouldRepairRendererFocus(false));
    }

    @Test
    public void horizontalAndConfirmOnlyWhenAskedAndNotEditing() {
        input.setRemoteNavigationTarget(true);
        // Target set but routing not armed: the key is not consumed and goes on to normal
        // handling.
        assertFalse(app.get().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_RIGHT)));
        armRemoteNavigation();
        input.setRemoteNavigationTarget(false);
        // Armed, but with the target off, center is not consumed.
        assertFalse(app.get().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER)));
        input.setRemoteNavigationTarget(true);
        // Armed with the target on, but account editing is active, so right and enter are left to
        // the editor.
        input.startAccountEditing();
        assertFalse(app.get().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_RIGHT)));
        assertFalse(app.get().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_ENTER)));
        input.finishEditing();
        assertEquals(PAGE + "remoteKey(22,false)", key(ACTION_DOWN, KEYCODE_DPAD_RIGHT, 0));
        assertEquals(PAGE + "remoteKey(66,false)", key(ACTION_DOWN, KEYCODE_ENTER, 0));
        // The routed confirm key's up is swallowed.
        assertEquals("-", key(ACTION_UP, KEYCODE_ENTER, 0));
    }

    @Test
    public void menuAndMediaKeysFireOncePerPressExceptSeeking() {
        input.setPlaybackPageActive(true);
        String menu = PAGE + "togglePlaybackCommandMenu()";
        // On the playback page, menu fires on the first down only. Its repeats and its up are
        // consumed without sending anything.
        assertEquals(menu, key(ACTION_DOWN, KEYCODE_MENU, 0));
        assertEquals("-", key(ACTION_DOWN, KEYCODE_MENU, 1));
        assertEquals("-", key(ACTION_UP, KEYCODE_MENU, 0));
        input.setPlaybackPageActive(false);
        web.evaluateJavascript("-", null);
        // Off the playback page menu sends nothing. Whether it is consumed is not checked.
        app.get().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_MENU));
        assertEquals("-", page());
        assertEquals(PAGE + "mediaCommand('toggle')",
                key(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE, 0));
        // Media downs with a repeat count above zero send nothing. Fast-forward is the exception
        // and is still sent at repeat 3.
        assertEquals("-", key(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE, 1));
        assertEquals("-", key(ACTION_DOWN, KEYCODE_MEDIA_PAUSE, 2));
        assertEquals(PAGE + "mediaCommand('forward')",
                key(ACTION_DOWN, KEYCODE_MEDIA_FAST_FORWARD, 3));
    }

    @Test
    public void backWhileEditingOnlyClosesEditing() {
        InputMethodManager ime = (InputMethodManager)
                app.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.startSearchEditing();
        // During search editing, back down sends nothing and the up closes search editing.
        assertEquals("-", preIme(ACTION_DOWN));
        assertEquals(PAGE + "finishSearchEditing()", preIme(ACTION_UP));
        input.startAccountEditing();
        input.finishSearchEditing(); // leaves account editing on
        // The same close happens for account editing when back arrives through dispatchKeyEvent.
        assertEquals("-", key(ACTION_DOWN, KEYCODE_BACK, 0));
        assertEquals(PAGE + "finishAccountEditing()", key(ACTION_UP, KEYCODE_BACK, 0));
        // Editing ended by the page between DOWN and UP: the UP is still consumed.
        input.startAccountEditing();
        assertEquals("-", preIme(ACTION_DOWN));
        // finishEditing also hides the soft keyboard.
        ime.showSoftInput(web, 0);
        assertTrue(shadowOf(ime).isSoftInputVisible());
        input.finishEditing();
        assertFalse(shadowOf(ime).isSoftInputVisible());
        assertEquals("-", preIme(ACTION_UP));
        // With no editing left, back asks the page through requestBack(), with !! forcing the
        // result to a boolean.
        assertEquals("!!(window.HongguoTV && window.HongguoTV.requestBack())",
                key(ACTION_DOWN, KEYCODE_BACK, 0));
    }
}
