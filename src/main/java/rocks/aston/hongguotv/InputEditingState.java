package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
final class InputEditingState {
    enum Target { NONE, SEARCH, ACCOUNT }
    static final class Snapshot {
        boolean isEditing() { return false; }
        boolean isSearchEditing() { return false; }
        boolean isAccountEditing() { return false; }
    }
    synchronized void beginSearch() { }
    synchronized void beginAccount() { }
    synchronized Target finishSearch() { return Target.NONE; }
    synchronized Target finishAccount() { return Target.NONE; }
    synchronized Target finishCurrent() { return Target.NONE; }
    synchronized void beginBack() { }
    synchronized void cancelBack() { }
    synchronized void reset() { }
    synchronized Snapshot snapshot() { return new Snapshot(); }
}
