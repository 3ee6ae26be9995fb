/*
 * Holds the constants and checks for the update flow: where each channel's manifest lives, which
 * download URLs to try, and whether a manifest entry, a downloaded archive and the timing of a
 * check are acceptable. validateVariant and validate throw IllegalArgumentException on rejection,
 * while matchingArchive and automaticCheckDue return booleans. UpdateFiles uses MAX_APK_BYTES and
 * hex when verifying downloads.
 */
package rocks.aston.hongguotv;

import android.os.Build;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

final class UpdatePolicy {

    static final String REPOSITORY = "example-owner/hongguo-tv-releases";
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long CHECK_INTERVAL = 24L * 60L * 60L * 1000L;
    /**
     * 100 MiB, i.e. 104,857,600 bytes. Both the manifest size and the streamed byte count are
     * capped by it.
     */
    static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    static final String[] BUILTIN_PROXIES = {
            "https://gh-proxy.com/",
            "https://v4.gh-proxy.org/",
            "https://gh-proxy.org/",
            "https://ghfast.top/"
    };

    /**
     * Any other channel, including null, falls back to "update.json".
     */
    static String manifestUrl(String channel) {
        final String fileName;
        if ("android5".equals(channel)) {
            fileName = "update-android5.json";
        } else if ("mpv".equals(channel)) {
            fileName = "update-mpv.json";
        } else {
            fileName = "update.json";
        }
        return "https://raw.githubusercontent.com/"
                + REPOSITORY
                + "/main/"
                + fileName;
    }

    static String edition(String channel) {
        if ("android5".equals(channel)) {
            return "Android 5 兼容版";
        }
        if ("mpv".equals(channel)) {
            return "MPV 版";
        }
        return "标准版";
    }

    static void validateVariant(
            String channel,
            String installedChannel,
            String packageName,
            int sdkInt
    ) {
        // The payload channel must be one of three values and must equal the installed channel; an
        // empty installed channel accepts only "standard". The package must match the channel's
        // suffix, and the SDK must be exactly LOLLIPOP for android5 or at least M otherwise.
        boolean android5 = "android5".equals(channel);
        boolean supportedPayload = "standard".equals(channel)
                || "mpv".equals(channel)
                || android5;
        boolean compatibleChannel = supportedPayload
                && (channel.equals(installedChannel)
                || ("standard".equals(channel)
                && installedChannel.isEmpty()));
        // Example: "mpv" expects "rocks.aston.hongguotv.mpv", while "standard" expects the bare
        // base package.
        String expectedPackage = "rocks.aston.hongguotv"
                + (android5 ? ".android5test" : "mpv".equals(channel) ? ".mpv" : "");
        if (!supportedPayload
                || !compatibleChannel
                || !expectedPackage.equals(packageName)
                || ((android5 ? sdkInt != Build.VERSION_CODES.LOLLIPOP
                        : sdkInt < Build.VERSION_CODES.M))) {
            throw new IllegalArgumentException("更新包与当前应用版本类型不匹配");
        }
    }

    // Proxy mirrors first, then the direct URL.
    static String[] sources(String remoteUrl) {
        String[] sources =
                new String[BUILTIN_PROXIES.length + 1];
        for (int index = 0; index < BUILTIN_PROXIES.length; index++) {
            sources[index] = BUILTIN_PROXIES[index] + remoteUrl;
        }
        sources[sources.length - 1] = remoteUrl;
        return sources;
    }

    static void validate(
            String packageName,
            int versionCode,
            String versionName,
            int minSdk,
            long size,
            String sha256,
            String url,
            String installedPackage,
            int installedVersionCode,
            String installedVersionName
    ) {
        // An older version code, or the same code with a different name, is rejected first with
        // its own message; the same code and name pass this step.
        boolean stalePair = versionCode < installedVersionCode
                || (versionCode == installedVersionCode
                && !installedVersionName.equals(versionName));
        if (stalePair) {
            throw new IllegalArgumentException("更新信息尚未刷新或版本不一致，请稍后重试");
        }
        // Next come the package match, a positive version code, a semver-shaped name, minSdk rules
        // matching validateVariant, a size from 1 to MAX_APK_BYTES and a 64-character hex digest.
        if (!installedPackage.equals(packageName)
                || versionCode <= 0
                || versionName == null
                || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")
                || (("rocks.aston.hongguotv.android5test".equals(installedPackage)
                ? minSdk != Build.VERSION_CODES.LOLLIPOP
                : minSdk < Build.VERSION_CODES.M))
                || size <= 0
                || size > MAX_APK_BYTES
                || sha256 == null
                || !sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("版本信息不完整或不匹配");
        }
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        // Example: versionName "1.2.3" on the mpv package requires the path "/" + REPOSITORY +
        // "/releases/download/v1.2.3/hongguo-tv-mpv-1.2.3.apk".
        String expectedPath = "/"
                + REPOSITORY
                + "/releases/download/v"
                + versionName
                + "/"
                + "hongguo-tv-"
                + (installedPackage.endsWith(".android5test")
                ? "android5-"
                : installedPackage.endsWith(".mpv") ? "mpv-" : "")
                + versionName
                + ".apk";
        // Accepts only https to github.com with no user info, explicit port, query or fragment;
        // URI.create itself throws IllegalArgumentException on malformed input.
        if (!"https".equals(uri.getScheme())
                || !"github.com".equals(uri.getHost())
                || uri.getRawUserInfo() != null
                || uri.getPort() != -1
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || path == null
                || !path.equals(expectedPath)) {
            throw new IllegalArgumentException("安装包地址不是红果短剧公开发行文件");
        }
    }

    static boolean matchingArchive(
            String installedPackage,
            int installedVersionCode,
            String archivePackage,
            int archiveVersionCode,
            String expectedSha256,
            int expectedVersionCode,
            String actualSha256,
            String[] installedHashes,
            String[] archiveHashes
    ) {
        // Requires the same package, a version code that is higher than the installed one and
        // equal to the expected one, an exact digest match, and non-empty hash arrays of equal
        // length.
        if (!installedPackage.equals(archivePackage)
                || archiveVersionCode <= installedVersionCode
                || archiveVersionCode != expectedVersionCode
                || !actualSha256.equals(expectedSha256)
                || installedHashes == null
                || archiveHashes == null
                || installedHashes.length == 0
                || installedHashes.length != archiveHashes.length) {
            return false;
        }
        // The clones are sorted so that order does not matter and the caller's arrays stay
        // unchanged; for example {b, a} matches {a, b}.
        String[] installed = installedHashes.clone();
        String[] archive = archiveHashes.clone();
        Arrays.sort(installed);
        Arrays.sort(archive);
        return Arrays.equals(installed, archive);
    }

    /**
     * Each byte is masked to 0–255 and printed as two lowercase digits, so -1 becomes "ff" and 10
     * becomes "0a".
     */
    static String hex(byte[] bytes) {
        StringBuilder value =
                new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            value.append(String.format(
                    Locale.ROOT,
                    "%02x",
                    item & 0xff
            ));
        }
        return value.toString();
    }

    /**
     * A non-positive timestamp, or one later than now, makes a check due at once; otherwise a
     * check is due after 24 hours.
     */
    static boolean automaticCheckDue(long now, long lastAttempt) {
        return lastAttempt <= 0
                || lastAttempt > now
                || now - lastAttempt >= CHECK_INTERVAL;
    }
}
