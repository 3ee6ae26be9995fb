/*
 * Returns a PlayerBridge as the NativePlayerAdapter for a given WebView and host FrameLayout.
 */
package rocks.aston.hongguotv;

import android.webkit.WebView;
import android.widget.FrameLayout;

final class PlayerFactory {
    static NativePlayerAdapter create(WebView webView, FrameLayout host) {
        return new PlayerBridge(webView, host);
    }
}
