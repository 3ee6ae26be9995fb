/*
 * Publishes the page's recommendations as programs of one preview channel on the television home
 * screen, and turns a launch from one of those programs back into the item it came from. The
 * channel id is kept in the "HongguoTVHome" preferences; channel() reuses it while the provider
 * still has that channel, or creates and stores a new one. ensureDefaultChannel and
 * syncRecommendations hand their provider work to run(), which queues it on a single worker
 * thread, so the tasks run one at a time in the order they were called. Without that worker, on
 * older systems or non-television devices, both calls do nothing.
 */
package rocks.aston.hongguotv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's preview channel on the TV home screen, filled with the page's recommendations.
 * Provider work runs on one background thread, which destroy() stops.
 */
final class TvHomeChannelManager {
    /**
     * Extra that holds an item's JSON string. syncRecommendations writes it into each program's
     * intent URI, and parseLaunchIntent reads it back when the app is launched from that program.
     */
    private static final String EXTRA_PROGRAM = "rocks.aston.hongguotv.HOME_PROGRAM";
    /**
     * Preferences key for the channel id; channel() reads a missing key as -1, meaning no channel
     * is stored.
     */
    private static final String KEY_CHANNEL = "channel_id";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Null where preview channels are unavailable, and run() then drops all work. Because there is
     * only one thread, two channel() calls never run at the same time.
     */
    private final ExecutorService worker;

    TvHomeChannelManager(Context context) {
        // The application context is kept so that queued work holds no activity.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("HongguoTVHome", Context.MODE_PRIVATE);
        // Preview channels exist from API 26 and only on televisions; elsewhere nothing runs.
        worker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DeviceDiagnostics.isTelevision(context)
                ? Executors.newSingleThreadExecutor() : null;
    }

    // The item a home-screen program's intent carries; null for any other launch.
    static JSONObject parseLaunchIntent(Intent intent) {
        // Both a null intent and an intent without the extra give null.
        String item = intent == null ? null : intent.getStringExtra(EXTRA_PROGRAM);
        if (item == null) return null;
        try {
            return new JSONObject(item);
        } catch (JSONException invalid) {
            return null;
        }
    }

    /**
     * Creates the channel if needed, but asks the system to make it browsable only once the page
     * is ready.
     */
    void ensureDefaultChannel(boolean pageReady) {
        run(() -> {
            long channel = channel();
            if (pageReady) TvContract.requestChannelBrowsable(context, channel);
        });
    }

    // The payload is parsed here, before any provider work, so one that does not parse changes
    // nothing; otherwise its items replace the channel's programs.
    void syncRecommendations(String payload) {
        // Built on the caller's thread. The worker adds the channel id to each entry, because the
        // id is only known there.
        List<ContentValues> programs = new ArrayList<>();
        try {
            // A missing "id" or "title", or an entry that is not an object, throws JSONException
            // and abandons the whole sync. For example, [{"id":"a"}] leaves the channel as it was.
            JSONArray items = new JSONArray(payload);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(TvContract.PreviewPrograms.COLUMN_TYPE,
                        TvContract.PreviewPrograms.TYPE_TV_SERIES);
                values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
                        item.getString("id"));
                values.put(TvContract.PreviewPrograms.COLUMN_TITLE, item.getString("title"));
                // optString with a null fallback leaves the description and poster columns null
                // when the item lacks them.
                values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
                        item.optString("description", null));
                values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
                        item.optString("poster", null));
                // The full item JSON travels in the program's intent, so parseLaunchIntent gets
                // back exactly what the page sent.
                values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI,
                        new Intent(context, MainActivity.class)
                                .putExtra(EXTRA_PROGRAM, item.toString())
                                .toUri(Intent.URI_INTENT_SCHEME));
                programs.add(values);
            }
        } catch (JSONException invalid) {
            return;
        }
        run(() -> {
            long channel = channel();
            ContentResolver resolver = context.getContentResolver();
            // Deleting before inserting leaves the channel holding exactly the payload's items,
            // and [] clears it. If an insert throws, run() logs the error, and only the programs
            // inserted before it remain.
            resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channel), null, null);
            for (ContentValues values : programs) {
                values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channel);
                resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values);
            }
        });
    }

    void destroy() {
        // shutdownNow drops queued tasks and interrupts the running one; run() then gets
        // RejectedExecutionException.
        if (worker != null) worker.shutdownNow();
    }

    // Work refused after destroy() is dropped; a provider failure is logged, not thrown.
    private void run(Runnable work) {
        if (worker == null) return;
        try {
            worker.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException error) {
                    // Only RuntimeException is caught, so a provider error is logged instead of
                    // escaping the task.
                    Log.w("HongguoTv", "home channel update failed", error);
                }
            });
        } catch (RejectedExecutionException stopped) {
            // destroy() has run.
        }
    }

    // The kept channel id while the provider still has that channel; otherwise a new channel.
    private long channel() {
        ContentResolver resolver = context.getContentResolver();
        long id = preferences.getLong(KEY_CHANNEL, -1);
        if (id != -1) {
            try (Cursor cursor = resolver.query(TvContract.buildChannelUri(id),
                    new String[] {TvContract.Channels._ID}, null, null, null)) {
                // A cursor with a row means the channel still exists. A null or empty result falls
                // through to creating a new channel.
                if (cursor != null && cursor.moveToFirst()) return id;
            }
        }
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, context.getString(R.string.app_name));
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                new Intent(context, MainActivity.class).toUri(Intent.URI_INTENT_SCHEME));
        Uri uri = resolver.insert(TvContract.Channels.CONTENT_URI, values);
        // The new id is stored before the logo is written, so a failure to store the logo still
        // keeps the channel.
        id = ContentUris.parseId(uri);
        preferences.edit().putLong(KEY_CHANNEL, id).apply();
        // The launcher icon is used as the logo. PNG is lossless, so the quality value 100 has no
        // effect.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        try (OutputStream out = resolver.openOutputStream(TvContract.buildChannelLogoUri(id))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception error) {
            // The channel stays without a logo.
            Log.w("HongguoTv", "home channel logo not stored", error);
        }
        return id;
    }
}
