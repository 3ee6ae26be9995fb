package rocks.aston.hongguotv;

// Tracks the one-time renderer focus repair and a short guard after the IME is dismissed;
// methods are synchronized so callers on different threads see consistent state.
final class SearchInputFocusPolicy {
    static final long IME_DISMISS_GUARD_MS = 500L;

    private boolean rendererFocusRepairAttempted;
    private long imeDismissedAt = -1L;

    /**
     * Repairs at most once until the IME is dismissed or editing finishes, and never while the
     * renderer already reports editable focus.
     */
    synchronized boolean shouldRepairRendererFocus(boolean rendererReportsEditableFocus) {
        if (rendererReportsEditableFocus || rendererFocusRepairAttempted) return false;
        rendererFocusRepairAttempted = true;
        return true;
    }

    /**
     * Focus requests within 500 ms of IME dismissal are ignored. Once that window has passed, or
     * the clock reads earlier, the mark is cleared.
     */
    synchronized boolean shouldIgnoreFocusRequest(long nowMs) {
        if (imeDismissedAt < 0) return false;
        long age = nowMs - imeDismissedAt;
        if (age >= 0 && age < IME_DISMISS_GUARD_MS) return true;
        imeDismissedAt = -1L;
        return false;
    }

    synchronized void onImeDismissed(long nowMs) {
        imeDismissedAt = nowMs;
        rendererFocusRepairAttempted = false;
    }

    synchronized void onEditingFinished() {
        rendererFocusRepairAttempted = false;
    }

    synchronized void reset() {
        rendererFocusRepairAttempted = false;
        imeDismissedAt = -1L;
    }
}
