/*
 * Runs a full-screen WebView front end for a local core service and connects it to native Android
 * features. onCreate starts the core service and builds the WebView with its JavaScript
 * interfaces. A background thread then polls the service status endpoint, and the UI thread loads
 * the service URL once it answers correctly; onPageFinished marks the page ready. Remote-control
 * keys are caught in dispatchKeyEvent and passed to the page script through evaluateJavascript,
 * and bitmasks remember which key-downs were passed so their key-ups are swallowed. Shared flags
 * such as pageReady, destroyed and rendererGone gate the bridge calls and callbacks, and a
 * renderer exit tears the WebView down and may recreate the activity.
 */
package rocks.aston.hongguotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView webView;
    private LinearLayout startupPanel;
    private TextView startupMessage;
    private Button startupRetry;
    private AnimatedVectorDrawable startupAnimation;
    private Thread startupThread;
    private String coreUrl;
    private Bitmap defaultVideoPoster;
    private NativePlayerAdapter playerBridge;
    private AppUpdater appUpdater;
    private RecommendedApps recommendedApps;
    private TvHomeChannelManager homeChannelManager;
    private AlertDialog exitDialog;
    /**
     * Volatile because JavascriptInterface methods run on a WebView background thread, not the UI
     * thread, and read this flag there.
     */
    private volatile boolean destroyed;
    /**
     * Set true only in onPageFinished, when the finished URL starts with coreUrl and no main-frame
     * error occurred; cleared on page start, startup failure, renderer loss and destroy, so
     * bridges and key routing act only on a loaded page.
     */
    private volatile boolean pageReady;
    /**
     * Reported by the page through setPlaybackPageActive; it decides whether the playback menu key
     * is routed to the page.
     */
    private volatile boolean playbackPageActive;
    /**
     * Set by a main-frame load error so that the onPageFinished that follows the same failed load
     * does not hide the failure panel.
     */
    private boolean pageLoadFailed;
    private volatile boolean activityForeground;
    /**
     * Once true it stays true for this activity instance; only a recreated activity starts clean.
     * Callbacks check it to ignore late events from the destroyed view.
     */
    private volatile boolean rendererGone;
    /**
     * Guards against issuing recreate twice; it is cleared again when the recovery policy refuses
     * an automatic recreation.
     */
    private boolean rendererRecoveryScheduled;
    /**
     * True while a requestBack evaluation is outstanding, so repeated back presses do not stack
     * several page queries or dialogs.
     */
    private boolean backPending;
    /**
     * Last playback state set through setKeepScreenOn; syncKeepScreenOn combines it with
     * activityForeground.
     */
    private boolean playbackActive;
    /**
     * Previous result of isKeyboardVisible, kept by the layout listener to detect the change from
     * shown to hidden.
     */
    private boolean keyboardVisible;
    /**
     * JSON text of a home-screen launch request waiting for the page. After onCreate it is read
     * and written only under synchronized(this), so a push from onNewIntent and a pull by the page
     * cannot both deliver it.
     */
    private String pendingHomeProgram;
    /**
     * Bitmasks of keys whose DOWN went to the page: bit 1 for up or left, bit 2 for down or right.
     * Confirm keys use bits 1, 2 and 4.
     */
    private int routedVerticalKeys;
    private int routedHorizontalKeys;
    private int routedConfirmKeys;
    private final InputEditingState inputEditingState = new InputEditingState();
    private final SearchNavigationState searchNavigationState = new SearchNavigationState();
    private final SearchInputFocusPolicy searchInputFocusPolicy = new SearchInputFocusPolicy();
    /**
     * Filled once in onCreate and handed to the page only while it is ready; "{}" is returned in
     * every other case.
     */
    private volatile String diagnosticDeviceJSON = "{}";
    /**
     * Static, so it lives on across recreate() in the same process and can limit how often
     * automatic recreations happen.
     */
    private static final RenderProcessRecoveryPolicy RENDER_RECOVERY =
            new RenderProcessRecoveryPolicy();
    /**
     * Re-checks every condition when it runs, because it is posted and the state can change
     * meanwhile; it skips while text is being edited or the keyboard is up, so hiding the system
     * bars does not fight the input method.
     */
    private final Runnable restoreFullscreen = () -> {
        if (activityForeground && hasWindowFocus() && !isFinishing() && !isDestroyed() &&
                !inputEditingState.snapshot().isEditing() && !isKeyboardVisible()) {
            applyFullscreen();
        }
    };

    /**
     * Runs on every layout pass but acts only when the keyboard goes from shown to hidden, which
     * means the user dismissed it without the page finishing the edit. Search editing is then
     * completed and the page told; otherwise account editing is completed, which does nothing
     * unless account editing was active.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = () -> {
        boolean visible = isKeyboardVisible();
        if (keyboardVisible && !visible) {
            if (inputEditingState.snapshot().isSearchEditing()) {
                completeSearchEditing(true);
            } else {
                completeAccountEditing();
            }
            scheduleFullscreen();
        }
        keyboardVisible = visible;
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The launch intent is parsed before any page exists, so the program is only stored here;
        // the page pulls it later through consumeHomeProgram.
        JSONObject launch = TvHomeChannelManager.parseLaunchIntent(getIntent());
        pendingHomeProgram = launch == null ? null : launch.toString();
        homeChannelManager = new TvHomeChannelManager(this);
        // Called again with true once the page has loaded, in onPageFinished.
        homeChannelManager.ensureDefaultChannel(false);
        // The service is started before the WebView is built, so it is already booting when
        // waitForCore begins polling at the end of onCreate.
        startCoreService();

        // onKeyPreIme sees back before the input method consumes it. During editing, DOWN marks a
        // back as begun and UP ends the edit. Both are consumed, so that back press never reaches
        // dispatchKeyEvent as a page back.
        webView = new WebView(this) {
            @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (InputKeyPolicy.isBackKey(keyCode) &&
                        InputKeyPolicy.shouldDismissInputBack(inputEditingState.snapshot())) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) inputEditingState.beginBack();
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // The snapshot is taken before cancelBack so the account-or-search
                        // decision uses the state at key-up.
                        InputEditingState.Snapshot input = inputEditingState.snapshot();
                        inputEditingState.cancelBack();
                        if (input.isAccountEditing()) completeAccountEditing();
                        else completeSearchEditing(true);
                    }
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        WebSettings settings = webView.getSettings();
        // Appends a marker token to the platform's default user agent and keeps the default text
        // intact.
        settings.setUserAgentString(settings.getUserAgentString() +
                " HongguoTV-Android");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Every load is fetched from the service rather than served from the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Lets the page start media without a touch gesture; input here comes from remote keys.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Computed once on the UI thread; readDevice, which runs on the bridge thread, only
        // returns this precomputed string.
        diagnosticDeviceJSON = DeviceDiagnostics.snapshot(this);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public String readDevice() {
                return pageReady && !destroyed ? diagnosticDeviceJSON : "{}";
            }

            @JavascriptInterface public boolean isTelevision() {
                return DeviceDiagnostics.isTelevision(MainActivity.this);
            }
        }, "HongguoTVDiagnostics");
        webView.addJavascriptInterface(new PlaybackPreferences(this),
                "HongguoTVPreferences");
        webView.addJavascriptInterface(new InputBridge(),
                "HongguoTVInput");
        webView.addJavascriptInterface(new HomeChannelBridge(),
                "HongguoTVHome");
        // The host ties the updater to activity state: trusted reports pageReady, foreground
        // reports activityForeground, and restoreFocus returns focus to the page and re-hides the
        // system bars after updater UI closes.
        appUpdater = new AppUpdater(this, new AppUpdater.Host() {
            @Override public boolean trusted() {
                return pageReady;
            }

            @Override public boolean foreground() {
                return activityForeground;
            }

            @Override public void restoreFocus() {
                if (!destroyed && webView != null) {
                    grantWebViewFocus(false);
                    scheduleFullscreen();
                }
            }

            @Override public void allowPrompt(AppUpdater.PromptCheck check) {
                if (!pageReady || webView == null) {
                    check.result(false);
                    return;
                }
                // evaluateJavascript delivers the JSON-encoded result, so a boolean true arrives
                // as the string "true"; "false", "null" or any other value means the prompt is not
                // allowed.
                webView.evaluateJavascript(
                        "!!(window.HongguoTV && window.HongguoTV.canShowAppUpdate())",
                        value -> check.result("true".equals(value)));
            }
        });
        // An inner Bridge instance bound to this updater, exposed to the page.
        webView.addJavascriptInterface(appUpdater.new Bridge(), "HongguoTVUpdates");
        recommendedApps = new RecommendedApps(this, new RecommendedApps.Host() {
            @Override public boolean trusted() {
                return pageReady && !destroyed;
            }

            @Override public boolean foreground() {
                return activityForeground;
            }

            @Override public void restoreFocus() {
                if (!destroyed && webView != null) {
                    grantWebViewFocus(false);
                    scheduleFullscreen();
                }
            }
        });
        webView.addJavascriptInterface(recommendedApps.new Bridge(),
                "HongguoRecommendedApps");
        // Every callback first checks that the view is still the current webView and that the
        // activity is neither destroyed nor renderer-less, so events from a torn-down view are
        // ignored.
        webView.setWebViewClient(new WebViewClient() {
            // A new document knows nothing of earlier editing or routed key-downs, so all per-page
            // input state and masks are reset here and pageReady drops until the load finishes.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (destroyed || rendererGone || view != webView) return;
                pageLoadFailed = false;
                pageReady = false;
                inputEditingState.reset();
                searchNavigationState.reset();
                routedVerticalKeys = 0;
                routedHorizontalKeys = 0;
                routedConfirmKeys = 0;
                searchInputFocusPolicy.reset();
                super.onPageStarted(view, url, icon);
            }

            // The older overload only passes through; the startup failure panel is driven by the
            // request-based overload below.
            @Override public void onReceivedError(WebView view, int code,
                                                  String description, String url) {
                if (destroyed || rendererGone || view != webView) return;
                super.onReceivedError(view, code, description, url);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                if (destroyed || rendererGone || view != webView) return;
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored; only a main-frame failure counts as a failed
                // startup.
                if (request.isForMainFrame()) {
                    pageLoadFailed = true;
                    showStartupFailure();
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (destroyed || rendererGone || view != webView) return;
                super.onPageFinished(view, url);
                // Example: with coreUrl "u/", a finished "u/home" passes the prefix test while
                // "about:blank" does not, so only the service page hides the panel and starts the
                // updater.
                if (!pageLoadFailed && coreUrl != null && url.startsWith(coreUrl)) {
                    startupPanel.setVisibility(View.GONE);
                    startupAnimation.stop();
                    pageReady = true;
                    grantWebViewFocus(false);
                    appUpdater.start();
                    homeChannelManager.ensureDefaultChannel(true);
                }
                // Sent after every finished load, so a page that finishes while the activity is in
                // the background starts out paused.
                view.evaluateJavascript("window.HongguoTV && window.HongguoTV." +
                        (activityForeground ? "resumeFromBackground()"
                                : "pauseForBackground()"), null);
            }

            @Override public boolean onRenderProcessGone(WebView view,
                                                         RenderProcessGoneDetail detail) {
                // handleRenderProcessGone always returns true, telling WebView the app handled the
                // exit so the platform does not kill the app process.
                return handleRenderProcessGone(view, detail.didCrash());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Lazily creates one 1x1 transparent bitmap and reuses it, in place of WebView's
            // built-in placeholder before a video frame shows.
            @Override public Bitmap getDefaultVideoPoster() {
                if (defaultVideoPoster == null) {
                    defaultVideoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    defaultVideoPoster.eraseColor(Color.TRANSPARENT);
                }
                return defaultVideoPoster;
            }
        });

        // Layers from bottom to top: native player layer, transparent WebView, startup panel.
        // Because the WebView background is transparent, native video shows through the page.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout nativePlayerLayer = new FrameLayout(this);
        root.addView(nativePlayerLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The adapter draws into the layer beneath the WebView and is exposed to the page as
        // HongguoNativePlayer.
        playerBridge = PlayerFactory.create(webView, nativePlayerLayer);
        webView.addJavascriptInterface(playerBridge, "HongguoNativePlayer");

        startupPanel = new LinearLayout(this);
        startupPanel.setOrientation(LinearLayout.VERTICAL);
        startupPanel.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels; at density 2.0 this is 48 px.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        startupPanel.setPadding(padding, padding, padding, padding);
        startupPanel.setBackgroundColor(0xFF0C0D12);
        ImageView icon = new ImageView(this);
        // The cast requires the startup_loading resource to inflate as an AnimatedVectorDrawable.
        startupAnimation = (AnimatedVectorDrawable) getDrawable(R.drawable.startup_loading);
        icon.setImageDrawable(startupAnimation);
        int iconSize = Math.round(72 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.bottomMargin = Math.round(20 * getResources().getDisplayMetrics().density);
        startupPanel.addView(icon, iconParams);
        startupMessage = new TextView(this);
        startupMessage.setTextColor(Color.WHITE);
        startupMessage.setTextSize(22);
        startupMessage.setGravity(Gravity.CENTER);
        startupPanel.addView(startupMessage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView version = new TextView(this);
        version.setText("版本 0.2.180");
        version.setTextColor(0xFFA9A9B3);
        version.setTextSize(14);
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, 16, 0, 16);
        startupPanel.addView(version, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        startupRetry = new Button(this);
        startupRetry.setText("重试");
        // After renderer loss this WebView is gone, so only recreating the activity brings a page
        // back, and the flag keeps that to one recreate. Otherwise the service is started again
        // and polling restarts.
        startupRetry.setOnClickListener(v -> {
            if (rendererGone) {
                if (!rendererRecoveryScheduled) {
                    rendererRecoveryScheduled = true;
                    recreate();
                }
            } else {
                startCoreService();
                waitForCore();
            }
        });
        startupPanel.addView(startupRetry, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(startupPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        View decor = getWindow().getDecorView();
        // Re-hides the system bars whenever either the fullscreen or the hide-navigation flag is
        // cleared, through the coalescing scheduleFullscreen.
        decor.setOnSystemUiVisibilityChangeListener(flags -> {
            int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if ((flags & hidden) != hidden) {
                scheduleFullscreen();
            }
        });
        // Keyboard visibility is inferred from layout changes of the decor view; onDestroy removes
        // this listener.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        applyFullscreen();
        grantWebViewFocus(false);
        waitForCore();
    }

    private boolean handleRenderProcessGone(WebView view, boolean crashed) {
        // Any report for an old view, or a second report, returns true without work. Otherwise all
        // state is cleared, references dropped, and the dead view removed and destroyed, because
        // WebView cannot reuse a view whose renderer exited.
        if (view != webView || rendererGone) return true;
        rendererGone = true;
        pageReady = false;
        pageLoadFailed = true;
        // Nulled early so key routing, bridges and the startup callback, which all check webView
        // == null, stop using it at once.
        webView = null;
        playbackPageActive = false;
        setKeepScreenOn(false);
        backPending = false;
        inputEditingState.reset();
        searchNavigationState.reset();
        searchInputFocusPolicy.reset();
        routedConfirmKeys = 0;
        routedHorizontalKeys = 0;
        routedVerticalKeys = 0;
        // Interrupting makes a sleeping poller return; a poller that gets past that is stopped by
        // its UI callback, which checks rendererGone.
        if (startupThread != null) {
            startupThread.interrupt();
            startupThread = null;
        }
        if (appUpdater != null) {
            appUpdater.destroy();
            appUpdater = null;
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // The player is released inside try so that a failure there does not skip removing the
        // view and attempting recovery.
        NativePlayerAdapter oldPlayer = playerBridge;
        playerBridge = null;
        if (oldPlayer != null) {
            try {
                oldPlayer.destroy();
            } catch (RuntimeException error) {
                Log.e("HongguoTv", "player cleanup after renderer exit failed", error);
            }
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.destroy();
        Log.e("HongguoTv", "WebView renderer exited; crashed=" + crashed);
        showRendererFailure();
        // Recovery runs only in the foreground; otherwise onResume calls recoverRendererIfAllowed
        // again later.
        recoverRendererIfAllowed();
        return true;
    }

    private void showRendererFailure() {
        if (destroyed || isFinishing()) return;
        startupAnimation.stop();
        startupMessage.setText("界面运行异常，播放已停止，请重试");
        startupPanel.setVisibility(View.VISIBLE);
        startupRetry.setVisibility(View.VISIBLE);
        startupRetry.requestFocus();
    }

    /**
     * Shows a recovering message, then posts the recreate so it runs after the current callback
     * returns. At run time it re-checks foreground state and asks the static policy with the
     * current uptime; on refusal the flag is cleared and the retry panel shown, so the user's
     * retry or a later resume can try again.
     */
    private void recoverRendererIfAllowed() {
        if (!rendererGone || rendererRecoveryScheduled || !activityForeground ||
                destroyed || isFinishing()) return;
        rendererRecoveryScheduled = true;
        startupMessage.setText("界面运行异常，正在恢复…");
        startupRetry.setVisibility(View.GONE);
        startupAnimation.start();
        // Recreate automatically only while the recovery policy allows it; otherwise show the failure state.
        startupPanel.post(() -> {
            if (destroyed || isFinishing()) return;
            if (!activityForeground ||
                    !RENDER_RECOVERY.claimAutomaticRecovery(SystemClock.uptimeMillis())) {
                rendererRecoveryScheduled = false;
                showRendererFailure();
                return;
            }
            recreate();
        });
    }

    /**
     * Clears pageReady so bridges stop acting, and focuses the retry button so a D-pad press
     * reaches it.
     */
    private void showStartupFailure() {
        if (destroyed) return;
        startupMessage.setText("本机服务连接失败，请重试");
        pageReady = false;
        startupAnimation.stop();
        startupRetry.setVisibility(View.VISIBLE);
        startupPanel.setVisibility(View.VISIBLE);
        startupRetry.requestFocus();
    }

    /**
     * At most one polling thread runs; a second call while it is alive returns and leaves the
     * panel as it is. The animation starts only in the foreground, and onResume starts it later
     * otherwise.
     */
    private void waitForCore() {
        if (startupThread != null && startupThread.isAlive()) return;
        startupMessage.setText("正在启动红果短剧…");
        startupRetry.setVisibility(View.GONE);
        startupPanel.setVisibility(View.VISIBLE);
        if (activityForeground) startupAnimation.start();
        startupThread = new Thread(() -> {
            // A 30 s deadline with a 250 ms sleep gives at most about 120 attempts when each fails
            // at once; each request has 1 s connect and read timeouts, so a single attempt can
            // take longer.
            long deadline = SystemClock.elapsedRealtime() + 30000;
            CoreEndpoint endpoint = null;
            String startup = "本机服务连接失败，请重试";
            while (!Thread.currentThread().isInterrupted() && SystemClock.elapsedRealtime() < deadline) {
                CoreEndpoint candidate = CoreService.endpoint();
                String error = CoreService.startupError();
                // A startup error reported by the service ends polling at once, and its text
                // becomes the failure message.
                if (error != null) {
                    startup = error;
                    break;
                }
                if (candidate != null) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(
                                candidate.url + "api/v1/status").openConnection();
                        connection.setConnectTimeout(1000);
                        connection.setReadTimeout(1000);
                        connection.setUseCaches(false);
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            StringBuilder body = new StringBuilder();
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    connection.getInputStream(), "UTF-8"))) {
                                String line;
                                // Reading stops once 8192 characters have built up; the line that
                                // crosses the limit is still appended whole.
                                while ((line = reader.readLine()) != null &&
                                        body.length() < 8192) {
                                    body.append(line);
                                }
                            }
                            JSONObject status = new JSONObject(body.toString());
                            // Accepted only if ok is true, the endpoint matches the returned
                            // service, instance and version against the expected build identifier,
                            // and the candidate is still the current endpoint. A 200 response
                            // failing these ends polling with a version-mismatch message instead
                            // of retrying.
                            if (status.optBoolean("ok") && candidate.matches(
                                    status.optString("service"), status.optString("instance_id"),
                                    status.optString("version"),
                                    "0.2.180-e3934b410901783cfa72f15e508518398a339037") &&
                                    candidate == CoreService.endpoint()) {
                                endpoint = candidate;
                                break;
                            }
                            startup = "本机服务版本不匹配，请重试";
                            break;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException stop) {
                    return;
                }
            }
            CoreEndpoint ready = endpoint;
            String failure = startup;
            runOnUiThread(() -> {
                // The activity may have been destroyed, lost its renderer or started finishing
                // while polling ran, so this is checked again on the UI thread.
                if (destroyed || rendererGone || webView == null || isFinishing()) return;
                if (ready != null) {
                    // The service may have swapped its endpoint between the check and this
                    // callback; loading a stale URL is avoided by failing instead.
                    if (ready != CoreService.endpoint()) {
                        showStartupFailure();
                        return;
                    }
                    coreUrl = ready.url;
                    webView.loadUrl(coreUrl);
                    grantWebViewFocus(false);
                } else {
                    // showStartupFailure writes the generic text first; it is then replaced by the
                    // gathered reason: a service error, a version mismatch or the default on
                    // timeout.
                    showStartupFailure();
                    startupMessage.setText(failure);
                }
            });
        }, "hongguo-tv-startup");
        startupThread.start();
    }

    @SuppressWarnings("deprecation")
    private void applyFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Removing before posting folds many requests in one frame into a single run of
     * restoreFullscreen.
     */
    private void scheduleFullscreen() {
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(restoreFullscreen);
        decor.post(restoreFullscreen);
    }

    /**
     * The screen is kept on only while playback is active, the activity is in the foreground and
     * not destroyed.
     */
    private void syncKeepScreenOn() {
        if (playbackActive && activityForeground && !destroyed) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setKeepScreenOn(boolean active) {
        // A request to stay on is ignored after renderer loss or destroy.
        playbackActive = active && !rendererGone && !destroyed;
        syncKeepScreenOn();
    }

    /**
     * force skips the editing and keyboard check; search editing uses it to push focus back into
     * the renderer while the keyboard is up.
     */
    private void grantWebViewFocus(boolean force) {
        if (destroyed || webView == null ||
                (!force && (inputEditingState.snapshot().isEditing() || isKeyboardVisible()))) {
            return;
        }
        // Clear first so the following request moves focus into the WebView again.
        webView.clearFocus();
        webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Treats the keyboard as shown when more than a quarter of the root height is covered.
     * Example: root 1080 and visible frame 600 gives 480 > 270, so shown; a visible frame of 1040
     * gives 40, so hidden.
     */
    private boolean isKeyboardVisible() {
        View decor = getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int viewHeight = decor.getRootView().getHeight();
        int obscuredHeight = viewHeight - visible.height();
        return viewHeight > 0 && obscuredHeight > viewHeight / 4;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // After a dialog or other window gives focus back, focus and fullscreen are restored only
        // when no text is being edited.
        if (hasFocus && activityForeground &&
                !inputEditingState.snapshot().isEditing() && !isKeyboardVisible()) {
            grantWebViewFocus(false);
            applyFullscreen();
        }
    }

    private void startCoreService() {
        // prepareStart runs before the intent is sent. From API 26 startForegroundService is used,
        // and the platform requires that service to call startForeground soon after.
        CoreService.prepareStart();
        Intent serviceIntent = new Intent(this, CoreService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest launch. The program is pushed at once if the
        // page is ready; otherwise the page pulls it later.
        setIntent(intent);
        JSONObject launch = TvHomeChannelManager.parseLaunchIntent(intent);
        if (launch != null) {
            synchronized (this) {
                pendingHomeProgram = launch.toString();
            }
            if (pageReady) dispatchPendingHomeProgram();
        }
    }

    /**
     * Take-and-clear under the lock, so a program is delivered once even when the native push and
     * the page pull race.
     */
    private String takePendingHomeProgram() {
        synchronized (this) {
            String value = pendingHomeProgram;
            pendingHomeProgram = null;
            return value;
        }
    }

    private void dispatchPendingHomeProgram() {
        if (!pageReady || destroyed || webView == null) return;
        String payload = takePendingHomeProgram();
        if (payload == null) return;
        // The payload is JSONObject text, so it is placed directly as an object literal. Any
        // answer but "true" puts it back for a later pull, unless a newer program arrived
        // meanwhile or the activity was destroyed.
        webView.evaluateJavascript(
                "!!(window.HongguoTV && window.HongguoTV.openHomeProgram(" +
                        payload + "))",
                value -> {
                    if (!"true".equals(value)) {
                        synchronized (this) {
                            if (pendingHomeProgram == null && !destroyed) {
                                pendingHomeProgram = payload;
                            }
                        }
                    }
                });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 1 marks up or left and 2 marks down or right; 0 means the key is not on that axis.
        int vertical = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? 1 :
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? 2 : 0;
        int horizontal = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? 1 :
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 2 : 0;
        InputEditingState.Snapshot inputSnapshot = inputEditingState.snapshot();
        // Computed once per event from the search navigation state and shared by the horizontal
        // and confirm branches.
        boolean explicitRemoteNavigation = searchNavigationState
                .routeFallbackNavigationKey(inputSnapshot.isEditing());
        if (horizontal != 0) {
            // The UP of a routed DOWN is consumed and its bit cleared; example: routed DPAD_RIGHT
            // sets bit 2, and its UP clears bit 2, so WebView never sees an unmatched key-up.
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    (routedHorizontalKeys & horizontal) != 0) {
                routedHorizontalKeys &= ~horizontal;
                return true;
            }
            // Horizontal keys are routed only while the page has asked for explicit remote
            // navigation.
            if (event.getAction() == KeyEvent.ACTION_DOWN && pageReady &&
                    webView != null && explicitRemoteNavigation) {
                routedHorizontalKeys |= horizontal;
                webView.evaluateJavascript(
                        "window.HongguoTV && window.HongguoTV.remoteKey(" +
                                event.getKeyCode() + "," + (event.getRepeatCount() > 0) + ")",
                        null);
                return true;
            }
        }
        if (vertical != 0) {
            // Consume the key-up that matches a key-down already routed to the page.
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    (routedVerticalKeys & vertical) != 0) {
                routedVerticalKeys &= ~vertical;
                return true;
            }
            // Vertical keys may go to the page when the WebView holds focus or the search state
            // permits; InputKeyPolicy then has the final say given account editing and the
            // keyboard.
            boolean searchRouteAvailable = (webView != null && webView.hasFocus()) ||
                    searchNavigationState.routeSearchKey(inputSnapshot.isSearchEditing());
            if (event.getAction() == KeyEvent.ACTION_DOWN && pageReady && searchRouteAvailable &&
                    InputKeyPolicy.routeVerticalKey(inputSnapshot.isAccountEditing(),
                            isKeyboardVisible())) {
                routedVerticalKeys |= vertical;
                // The repeat flag becomes a script boolean, for example remoteKey(20,true) for a
                // held DPAD_DOWN.
                webView.evaluateJavascript(
                        "window.HongguoTV && window.HongguoTV.remoteKey(" +
                                event.getKeyCode() + "," + (event.getRepeatCount() > 0) + ")",
                        null);
                return true;
            }
        }
        // Confirm keys are routed only on the first DOWN, never on repeats, so the page always
        // receives false for the repeat flag.
        int confirm = searchConfirmKeyBit(event.getKeyCode());
        if (confirm != 0) {
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    (routedConfirmKeys & confirm) != 0) {
                routedConfirmKeys &= ~confirm;
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getRepeatCount() == 0 && pageReady && webView != null &&
                    explicitRemoteNavigation) {
                routedConfirmKeys |= confirm;
                webView.evaluateJavascript(
                        "window.HongguoTV && window.HongguoTV.remoteKey(" +
                                event.getKeyCode() + ",false)", null);
                return true;
            }
        }
        // The menu key is consumed on both DOWN and UP; only the first DOWN toggles the menu.
        if (InputKeyPolicy.routePlaybackMenuKey(playbackPageActive, event.getKeyCode())) {
            // Consume the menu key on both DOWN and UP; only the initial DOWN toggles the menu.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 &&
                    pageReady && webView != null) {
                webView.evaluateJavascript(
                        "window.HongguoTV && window.HongguoTV.togglePlaybackCommandMenu()", null);
            }
            return true;
        }
        // Back keys are always consumed here. While editing, the UP ends the edit; otherwise the
        // first DOWN asks the page to go back.
        if (InputKeyPolicy.isBackKey(event.getKeyCode())) {
            if (InputKeyPolicy.shouldDismissInputBack(inputSnapshot)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (inputSnapshot.isAccountEditing()) {
                        completeAccountEditing();
                    } else {
                        completeSearchEditing(true);
                    }
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                requestPageBack();
            }
            return true;
        }
        // Forward and rewind repeat while held; other media commands fire only on the first DOWN.
        // They are consumed only while a WebView exists.
        String command = mediaCommand(event.getKeyCode());
        if (command != null && webView != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (event.getRepeatCount() == 0 ||
                            "forward".equals(command) || "rewind".equals(command))) {
                webView.evaluateJavascript("window.HongguoTV && window.HongguoTV." +
                        "mediaCommand('" + command + "')", null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void requestSearchEditing(boolean clearFocusFirst) {
        // Runs on the bridge thread. The focus policy can drop a request shortly after the
        // keyboard was dismissed; state changes happen here, and view work is posted to the UI
        // thread.
        if (destroyed || !pageReady || !activityForeground || webView == null ||
                searchInputFocusPolicy.shouldIgnoreFocusRequest(SystemClock.uptimeMillis())) {
            return;
        }
        inputEditingState.beginSearch();
        searchNavigationState.arm();
        runOnUiThread(() -> beginSearchEditingOnUiThread(clearFocusFirst));
    }

    private void beginSearchEditingOnUiThread(boolean clearFocusFirst) {
        // Re-checked because state can change before the posted work runs; old vertical routing is
        // dropped when search begins.
        if (destroyed || !pageReady || !activityForeground || webView == null ||
                !inputEditingState.snapshot().isSearchEditing()) {
            return;
        }
        searchNavigationState.arm();
        routedVerticalKeys = 0;
        // Re-focus the WebView only when the focus policy asks for a repair. A page that need not
        // clear focus first already has its input focused in the renderer.
        if (searchInputFocusPolicy.shouldRepairRendererFocus(!clearFocusFirst)) {
            grantWebViewFocus(true);
        }
    }

    private void completeAccountEditing() {
        // finishAccount returns the previous target, so the page is told only if account editing
        // was actually active.
        if (inputEditingState.finishAccount() != InputEditingState.Target.ACCOUNT ||
                destroyed || !pageReady || webView == null) {
            return;
        }
        webView.evaluateJavascript("window.HongguoTV && window.HongguoTV." +
                "finishAccountEditing()", null);
    }

    private void completeSearchEditing(boolean notifyWeb) {
        boolean wasSearchEditing =
                inputEditingState.finishSearch() == InputEditingState.Target.SEARCH;
        // When account editing is active and search was not, the keyboard is left alone so the
        // account edit is not disturbed.
        if (!wasSearchEditing && inputEditingState.snapshot().isAccountEditing()) {
            return;
        }
        if (wasSearchEditing) {
            searchInputFocusPolicy.onImeDismissed(SystemClock.uptimeMillis());
        }
        routedVerticalKeys = 0;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null && webView != null) {
            input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
        // notifyWeb is false when the page itself asked to finish, so it is not called back.
        if (notifyWeb && wasSearchEditing && pageReady && webView != null) {
            webView.evaluateJavascript("window.HongguoTV && window.HongguoTV." +
                    "finishSearchEditing()", null);
        }
        scheduleFullscreen();
    }

    private String mediaCommand(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "toggle";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "pause";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "forward";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "rewind";
            default: return null;
        }
    }

    @Override
    public void onBackPressed() {
        requestPageBack();
    }

    /**
     * Order matters: the updater handles back first, an open exit dialog is closed, with no
     * WebView the exit prompt appears at once, and otherwise the page decides; any answer but
     * "true" shows the exit prompt.
     */
    private void requestPageBack() {
        if (backPending || isFinishing()) return;
        if (appUpdater != null && appUpdater.back()) return;
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.cancel();
            return;
        }
        if (webView == null) {
            showExitConfirmation();
            return;
        }
        backPending = true;
        webView.evaluateJavascript("!!(window.HongguoTV && " +
                "window.HongguoTV.requestBack())", value -> {
            backPending = false;
            if (!rendererGone && !isFinishing() && !isDestroyed() &&
                    !"true".equals(value)) {
                showExitConfirmation();
            }
        });
    }

    private void showExitConfirmation() {
        // The negative button takes focus so a quick confirm press does not exit; closing the
        // dialog restores fullscreen, and exiting also stops the service.
        exitDialog = new AlertDialog.Builder(this)
                .setTitle("退出红果短剧？")
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("退出", (dialog, which) -> {
                    stopCoreService();
                    finish();
                })
                .create();
        exitDialog.setOnShowListener(dialog ->
                exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        exitDialog.setOnDismissListener(dialog -> scheduleFullscreen());
        exitDialog.show();
    }

    @Override
    protected void onPause() {
        if (recommendedApps != null) recommendedApps.pause();
        // Foreground drops first so bridge calls arriving during pause are rejected; editing and
        // routed keys are cleared and the page is told to pause before WebView.onPause.
        activityForeground = false;
        syncKeepScreenOn();
        inputEditingState.cancelBack();
        routedVerticalKeys = 0;
        routedHorizontalKeys = 0;
        routedConfirmKeys = 0;
        searchNavigationState.reset();
        completeAccountEditing();
        completeSearchEditing(true);
        if (startupAnimation != null) startupAnimation.stop();
        if (playerBridge != null) playerBridge.onPause();
        if (webView != null) {
            webView.evaluateJavascript("window.HongguoTV && " +
                    "window.HongguoTV.pauseForBackground()", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityForeground = true;
        syncKeepScreenOn();
        // The animation restarts only while the panel shows loading, meaning the panel is visible
        // and retry hidden.
        if (startupAnimation != null && startupPanel.getVisibility() == View.VISIBLE &&
                startupRetry.getVisibility() != View.VISIBLE) {
            startupAnimation.start();
        }
        applyFullscreen();
        if (webView != null) {
            webView.onResume();
            webView.evaluateJavascript("window.HongguoTV && " +
                    "window.HongguoTV.resumeFromBackground()", null);
        }
        if (playerBridge != null) playerBridge.onResume();
        if (appUpdater != null) appUpdater.resume();
        if (recommendedApps != null) recommendedApps.resume();
        // A renderer loss seen in the background is recovered now that the activity is visible.
        recoverRendererIfAllowed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (appUpdater != null) {
            appUpdater.onRequestPermissionsResult(requestCode);
        }
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first so bridge calls already in progress bail out before the objects
        // below are released.
        destroyed = true;
        pageReady = false;
        playbackPageActive = false;
        inputEditingState.reset();
        searchNavigationState.reset();
        if (appUpdater != null) appUpdater.destroy();
        if (recommendedApps != null) recommendedApps.destroy();
        if (homeChannelManager != null) {
            homeChannelManager.destroy();
            homeChannelManager = null;
        }
        if (startupAnimation != null) startupAnimation.stop();
        if (startupThread != null) startupThread.interrupt();
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(restoreFullscreen);
        decor.setOnSystemUiVisibilityChangeListener(null);
        if (decor.getViewTreeObserver().isAlive()) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        if (playerBridge != null) {
            playerBridge.destroy();
            playerBridge = null;
        }
        if (webView != null) {
            webView.removeJavascriptInterface("HongguoNativePlayer");
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        // The service is stopped only when the activity is finishing, so recreate and
        // configuration changes keep it running.
        if (isFinishing()) stopCoreService();
        super.onDestroy();
    }

    private void stopCoreService() {
        stopService(new Intent(this, CoreService.class));
    }

    /**
     * Methods run on the bridge thread; those touching views or focus post their work to the UI
     * thread.
     */
    public final class InputBridge {
        @JavascriptInterface public void startAccountEditing() {
            runOnUiThread(() -> {
                if (destroyed || !pageReady || !activityForeground || webView == null) return;
                inputEditingState.beginAccount();
                routedVerticalKeys = 0;
            });
        }

        @JavascriptInterface public void startSearchEditing() {
            requestSearchEditing(true);
        }

        @JavascriptInterface public void beginSearchEditing(boolean clearFocusFirst) {
            requestSearchEditing(clearFocusFirst);
        }

        @JavascriptInterface public void setRemoteNavigationTarget(boolean enabled) {
            if (destroyed) return;
            // An enable counts only while the page is ready and the activity is in the foreground;
            // otherwise it is stored as disabled.
            searchNavigationState.setRemoteNavigationTarget(
                    enabled && pageReady && activityForeground);
        }

        @JavascriptInterface public void setPlaybackPageActive(boolean active) {
            if (!destroyed && !rendererGone) playbackPageActive = active;
        }

        @JavascriptInterface public void setPlaybackActive(boolean active) {
            // Posted to the UI thread because window flags are changed there; setKeepScreenOn
            // ignores true after renderer loss or destroy.
            runOnUiThread(() -> setKeepScreenOn(active));
        }

        @JavascriptInterface public void finishEditing() {
            // The target is cleared on the calling thread; the UI part skips if new editing began
            // before it ran.
            boolean searchTarget = inputEditingState.finishCurrent() ==
                    InputEditingState.Target.SEARCH;
            runOnUiThread(() -> {
                if (destroyed || webView == null ||
                        inputEditingState.snapshot().isEditing()) return;
                if (searchTarget) {
                    searchInputFocusPolicy.onImeDismissed(SystemClock.uptimeMillis());
                } else {
                    searchInputFocusPolicy.onEditingFinished();
                }
                InputMethodManager input = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                if (input != null) {
                    input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                }
                scheduleFullscreen();
            });
        }

        @JavascriptInterface public void finishSearchEditing() {
            runOnUiThread(() -> {
                if (destroyed || webView == null) return;
                completeSearchEditing(false);
            });
        }
    }

    public final class HomeChannelBridge {
        /**
         * Returns "" when destroyed; otherwise the pending program, or null when nothing is
         * pending, and clears it.
         */
        @JavascriptInterface public String consumeHomeProgram() {
            if (destroyed) return "";
            return takePendingHomeProgram();
        }

        @JavascriptInterface public void syncRecommendations(String payload) {
            if (!destroyed && homeChannelManager != null) {
                homeChannelManager.syncRecommendations(payload);
            }
        }
    }

    /**
     * Distinct bits track each confirm key on its own; example: routed CENTER and ENTER together
     * give mask 3.
     */
    private static int searchConfirmKeyBit(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return 1;
        if (keyCode == KeyEvent.KEYCODE_ENTER) return 2;
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) return 4;
        return 0;
    }
}
