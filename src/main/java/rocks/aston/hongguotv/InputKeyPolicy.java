package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
final class InputKeyPolicy {
    static boolean isBackKey(int keyCode) { return false; }
    static boolean shouldDismissInputBack(InputEditingState.Snapshot snapshot) { return false; }
    static boolean routeSearchKey(boolean searchEditing, boolean fallbackEnabled, boolean remoteNavigationTarget) { return false; }
    static boolean routeFallbackNavigationKey(boolean fallbackEnabled, boolean remoteNavigationTarget, boolean editing) { return false; }
    static boolean routeVerticalKey(boolean accountEditing, boolean keyboardVisible) { return false; }
    static boolean routePlaybackMenuKey(boolean playbackPageActive, int keyCode) { return false; }
}
