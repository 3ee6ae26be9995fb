package rocks.aston.hongguotv;

// Holds the search-navigation fallback flags used when routing keys; they are volatile
// so updates are visible to whichever thread reads them.
final class SearchNavigationState {
    private volatile boolean fallbackEnabled;
    private volatile boolean remoteNavigationTarget;

    /**
     * Once armed, the fallback stays on until reset.
     */
    void arm() { fallbackEnabled = true; }

    void setRemoteNavigationTarget(boolean target) { remoteNavigationTarget = target; }

    boolean routeSearchKey(boolean down) {
        return InputKeyPolicy.routeSearchKey(down, fallbackEnabled, remoteNavigationTarget);
    }

    /**
     * The argument order differs from routeSearchKey: here down comes last.
     */
    boolean routeFallbackNavigationKey(boolean down) {
        return InputKeyPolicy.routeFallbackNavigationKey(fallbackEnabled, remoteNavigationTarget, down);
    }

    void reset() {
        fallbackEnabled = false;
        remoteNavigationTarget = false;
    }
}
