/*
 * Checks, under the television qualifier, that recommendations the page pushes through the
 * HongguoTVHome bridge land in the TV provider as one channel with preview programs, and that a
 * program's intent leads back into the page. Each test registers a fresh TvProviderStandIn,
 * launches MainActivity, calls syncRecommendations and polls the provider with await, because the
 * rows are written in the background. Program intents are rebuilt from their stored URI and
 * delivered either to the running activity or as a new launch. The second test also covers
 * payloads that must change nothing and a channel that the provider loses.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import rocks.aston.hongguotv.stubs.TvProviderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvHomeChannelTest {
    @Before
    public void provider() {
        // A fresh provider per test, so row ids start again at 1 and no rows carry over from an
        // earlier test.
        TvProviderStandIn.register();
    }

    @Test
    public void pageRecommendationsReachHomeScreenAndComeBack() throws Exception {
        ActivityController<MainActivity> app = AppStart.launch();
        WebView web = AppStart.webView(app.get());
        // Two items: the first with a poster, the second without one but with a description.
        home(web).syncRecommendations("[{\"id\":\"a1\",\"title\":\"甲\",\"poster\":\"p.jpg\"},"
                + "{\"id\":\"b2\",\"title\":\"乙\",\"description\":\"说明\"}]");
        List<ContentValues> programs = await(PreviewPrograms.CONTENT_URI, 2);
        List<ContentValues> channels = await(TvContract.Channels.CONTENT_URI, 1);
        assertEquals(1, channels.size());
        assertEquals("红果短剧", channels.get(0).getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(2, programs.size());
        assertEquals("甲", programs.get(0).getAsString(PreviewPrograms.COLUMN_TITLE));
        assertEquals("乙", programs.get(1).getAsString(PreviewPrograms.COLUMN_TITLE));
        // Every program is tied to the single channel's row id.
        for (ContentValues program : programs) {
            assertEquals(channels.get(0).getAsString("_id"),
                    program.getAsString(PreviewPrograms.COLUMN_CHANNEL_ID));
        }

        // A home-screen program picked while the page is ready goes straight to the page.
        app.newIntent(intent(programs.get(1)));
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("openHomeProgram({\"id\":\"b2\",\"title\":\"乙\""));

        // A launch from a program hands its item to the page when the page asks.
        Intent launch = intent(programs.get(0));
        // The stored intent targets MainActivity, so a launch from the home screen opens this
        // activity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity started = AppStart.launch(launch, false).get();
        // The new activity keeps the launching item until the page asks for it, and returns its
        // id, title and poster.
        JSONObject item = new JSONObject(home(AppStart.webView(started)).consumeHomeProgram());
        assertEquals("a1", item.getString("id"));
        assertEquals("甲", item.getString("title"));
        assertEquals("p.jpg", item.getString("poster"));
    }

    @Test
    public void channelIsKeptAndInvalidPayloadsChangeNothing() throws Exception {
        ActivityController<MainActivity> app = AppStart.launch();
        WebView web = AppStart.webView(app.get());
        // An ordinary launch carries no item.
        assertNull(home(web).consumeHomeProgram());
        home(web).syncRecommendations("[{\"id\":\"c3\",\"title\":\"丙\"}]");
        await(PreviewPrograms.CONTENT_URI, 1);
        // Both ensureDefaultChannel calls (create and page ready) ran first: one channel.
        List<ContentValues> channels = rows(TvContract.Channels.CONTENT_URI);
        assertEquals(1, channels.size());
        long first = channels.get(0).getAsLong("_id");

        // Text that is not JSON, and a single object where an array is expected, must both leave
        // the provider as it was.
        home(web).syncRecommendations("不是 JSON");
        home(web).syncRecommendations("{\"id\":\"d4\",\"title\":\"丁\"}");
        // A channel the provider lost is created again; once it is there, all earlier work ran.
        resolver().delete(TvContract.buildChannelUri(first), null, null);
        AppStart.finishPage(web);
        channels = await(TvContract.Channels.CONTENT_URI, 1);
        assertEquals(1, channels.size());
        // The channel that comes back is a new row, not the deleted id.
        assertNotEquals(first, (long) channels.get(0).getAsLong("_id"));
        List<ContentValues> kept = rows(TvContract.buildPreviewProgramsUriForChannel(first));
        assertEquals(1, kept.size());
        assertEquals("丙", kept.get(0).getAsString(PreviewPrograms.COLUMN_TITLE));
    }

    private static MainActivity.HomeChannelBridge home(WebView web) {
        return (MainActivity.HomeChannelBridge) shadowOf(web).getJavascriptInterface("HongguoTVHome");
    }

    private static Intent intent(ContentValues program) throws Exception {
        // The program's intent is stored as an intent-scheme URI string and is parsed back into an
        // Intent here.
        return Intent.parseUri(program.getAsString(PreviewPrograms.COLUMN_INTENT_URI),
                Intent.URI_INTENT_SCHEME);
    }

    private static android.content.ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Polls until the provider holds count rows at uri (the manager works in the background). */
    private static List<ContentValues> await(Uri uri, int count) throws InterruptedException {
        // The wait ends after 5 s even if the count is not reached; the rows are returned anyway,
        // so the caller's assertions show what was there.
        long deadline = System.currentTimeMillis() + 5000;
        List<ContentValues> rows;
        while ((rows = rows(uri)).size() != count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return rows;
    }

    private static List<ContentValues> rows(Uri uri) {
        List<ContentValues> rows = new ArrayList<>();
        // The cursor is closed after use; each row is copied out column by column into a
        // ContentValues.
        try (Cursor cursor = resolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
