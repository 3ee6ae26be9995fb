/*
 * Computes the centred source rectangle for a portrait crop of a surface and checks the format of
 * the session and request ids.
 */
package rocks.aston.hongguotv;

final class PortraitBackdropGeometry {
    static int[] crop(int width, int height, double ratio) {
        // Only ratios strictly between 0 and 1, which are narrower than tall, are accepted.
        if (width < 2 || height < 2 || Double.isNaN(ratio) || Double.isInfinite(ratio)
                || ratio <= 0 || ratio >= 1) return null;
        // Example: 1920×1080 at 0.5625 gives width round(607.5)=608 and height min(1080,
        // 3413)=1080, so the rectangle is 656,0 to 1264,1080.
        int cropWidth = Math.max(1, Math.min(width, (int) Math.round(height * ratio)));
        int cropHeight = Math.max(1, Math.min(height, (int) Math.round(width / ratio)));
        int x = (width - cropWidth) / 2, y = (height - cropHeight) / 2;
        return new int[]{x, y, x + cropWidth, y + cropHeight};
    }

    static boolean validRequest(String sessionId, String requestId) {
        return sessionId != null && sessionId.matches("[A-Za-z0-9_-]{1,80}")
                && requestId != null && requestId.matches("[0-9]{1,16}");
    }
}
