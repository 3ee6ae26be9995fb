package rocks.aston.hongguotv;

import android.net.Uri;

final class MediaUrlPolicy {
    // A media URL is an http or https URL with a host; null, empty and other schemes are refused.
    static boolean valid(String url) {
        if (url == null || url.isEmpty()) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && !host.isEmpty();
    }

    private MediaUrlPolicy() {
    }
}
