package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
final class MediaUrlPolicy {
    static boolean valid(String url) { return false; }
}
