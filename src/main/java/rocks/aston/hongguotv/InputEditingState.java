package rocks.aston.hongguotv;

// Which input the page is editing, and whether a back press began while editing. Read from the
// UI thread and written from the bridge's thread too, so the methods are synchronized.
final class InputEditingState {
    enum Target { NONE, SEARCH, ACCOUNT }

    /**
     * An immutable copy, so one key event is judged against a single consistent state.
     */
    static final class Snapshot {
        private final Target target;
        private final boolean backStarted;

        private Snapshot(Target target, boolean backStarted) {
            this.target = target;
            this.backStarted = backStarted;
        }

        boolean isEditing() { return target != Target.NONE; }

        boolean isSearchEditing() { return target == Target.SEARCH; }

        boolean isAccountEditing() { return target == Target.ACCOUNT; }

        boolean isBackStarted() { return backStarted; }
    }

    private Target target = Target.NONE;
    private boolean backStarted;

    synchronized void beginSearch() { target = Target.SEARCH; }

    synchronized void beginAccount() { target = Target.ACCOUNT; }

    /**
     * Ends editing only when search is the active target; returns the target that was active.
     */
    synchronized Target finishSearch() { return finish(Target.SEARCH); }

    /**
     * Ends editing only when account is the active target; returns the target that was active.
     */
    synchronized Target finishAccount() { return finish(Target.ACCOUNT); }

    synchronized Target finishCurrent() { return finish(target); }

    /**
     * Marked only while editing. The mark outlives the end of editing, so the press's UP is still
     * recognised, until cancelBack or reset.
     */
    synchronized void beginBack() {
        if (target != Target.NONE) backStarted = true;
    }

    synchronized void cancelBack() { backStarted = false; }

    synchronized void reset() {
        target = Target.NONE;
        backStarted = false;
    }

    synchronized Snapshot snapshot() { return new Snapshot(target, backStarted); }

    private Target finish(Target expected) {
        Target active = target;
        if (active == expected) target = Target.NONE;
        return active;
    }
}
