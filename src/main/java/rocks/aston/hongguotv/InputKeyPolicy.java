package rocks.aston.hongguotv;

import android.view.KeyEvent;

// Static key-routing rules for MainActivity.dispatchKeyEvent and onKeyPreIme.
final class InputKeyPolicy {

    // Back is the remote's BACK key.
    static boolean isBackKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    // Back only closes editing while an input is edited or the press began during editing.
    static boolean shouldDismissInputBack(InputEditingState.Snapshot snapshot) {
        return snapshot.isEditing() || snapshot.isBackStarted();
    }

    // Armed search fallback sends vertical keys to the page while search is edited or it asked.
    static boolean routeSearchKey(boolean searchEditing, boolean fallbackEnabled,
                                  boolean remoteNavigationTarget) {
        return fallbackEnabled && (searchEditing || remoteNavigationTarget);
    }

    // Horizontal/confirm keys go to the page: fallback armed, remote navigation asked, no editing.
    static boolean routeFallbackNavigationKey(boolean fallbackEnabled,
                                              boolean remoteNavigationTarget, boolean editing) {
        return fallbackEnabled && remoteNavigationTarget && !editing;
    }

    // Vertical keys stay with the IME while an account is edited or the keyboard shows.
    static boolean routeVerticalKey(boolean accountEditing, boolean keyboardVisible) {
        return !accountEditing && !keyboardVisible;
    }

    // The menu key is the playback page's while that page is active.
    static boolean routePlaybackMenuKey(boolean playbackPageActive, int keyCode) {
        return playbackPageActive && keyCode == KeyEvent.KEYCODE_MENU;
    }

    private InputKeyPolicy() {
    }
}
