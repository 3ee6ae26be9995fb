/*
 * Holds a fixed catalogue of recommended apps and the checks a fetched manifest and a downloaded
 * archive must pass. Manifests are checked for field ranges and for a download URL whose exact
 * path on the GitHub host is derived from the app's repository, version and file prefix. Archives
 * must then agree with the manifest on package, version code and version name, and carry exactly
 * the app's signer digest. Lookup by id, proxy-prefixed source URLs and the install-route fallback
 * order are also defined here.
 */
package rocks.aston.hongguotv;

import java.net.URI;
import java.util.Arrays;

final class RecommendedAppPolicy {
    /**
     * Three entries use the default signer with manifest files; the one with an explicit signer
     * reads the release API.
     */
    static final App[] APPS = {
        new App("doudou","rocks.aston.doudoutv","example-user/doudou-tv-releases",
                "https://raw.githubusercontent.com/example-user/doudou-tv-releases/main/update.json",
                "doudou-tv-"),
        new App("sports","cc.kafeizhibo.tv","example-user/kafeizhibo-tv",
                "https://github.com/example-user/kafeizhibo-tv/releases/latest/download/update.json",
                "sports-live-tv-"),
        new App("yunying","cc.yunying.tv","example-user/yunying-tv-releases",
                "https://api.github.com/repos/example-user/yunying-tv-releases/releases/latest",
                "yunying-tv-","0871aeb15cbb0bc153a2b76cc73338e2476d5d1855058f1381145b68d669f845",
                true),
        new App("mygo","dev.aston.mygo.music.tv","example-user/my-music-release",
                "https://raw.githubusercontent.com/example-user/my-music-release/main/update.json",
                "mygo-music-tv-"),
    };
    /**
     * Throws IllegalArgumentException for any unmatched id, including null, and callers use this
     * to reject unknown ids.
     */
    static App find(String id) {
        for (App app : APPS) if (app.id.equals(id)) return app;
        throw new IllegalArgumentException("unknown_app");
    }
    /**
     * Produces one URL per built-in proxy, in the same order, by plain string prefixing.
     */
    static String[] sources(String url) {
        String[] out = new String[UpdatePolicy.BUILTIN_PROXIES.length];
        for (int i = 0; i < out.length; i += 1) out[i] = UpdatePolicy.BUILTIN_PROXIES[i] + url;
        return out;
    }

    /**
     * Cycles view → install_package → session → view; null or any other value yields "view".
     */
    static String nextInstallRoute(String preferred) {
        if ("view".equals(preferred)) return "install_package";
        if ("install_package".equals(preferred)) return "session";
        return "view";
    }

    static void validate(App app, String pack, int code, String version, int minSdk, long size,
                         String sha, String url) {
        // The version accepts X.Y.Z with an optional - or + suffix, and the digest must be 64 hex
        // characters in either case.
        if (!app.packageName.equals(pack) || code < 0 || code == 0 && !app.releaseApi
                || version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")
                || minSdk < app.minSdk || size <= 0 || size > UpdatePolicy.MAX_APK_BYTES
                || sha == null || !sha.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("invalid_manifest");
        // A malformed URL also fails here with IllegalArgumentException.
        URI uri = URI.create(url);
        // Example: repository "owner/repo", version 1.2.3 and prefix "doudou-tv-" give
        // "/owner/repo/releases/download/v1.2.3/doudou-tv-1.2.3.apk".
        String path = "/" + app.repository + "/releases/download/v" + version + "/"
                + app.filePrefix + version + ".apk";
        // Only a bare https URL on exactly this host and path passes; any port, user info, query
        // or fragment fails.
        if (!"https".equals(uri.getScheme()) || !"github.com".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !path.equals(uri.getRawPath()))
            throw new IllegalArgumentException("invalid_download");
    }

    static boolean matchingArchive(App app, String packageName, int archiveCode,
                                   String archiveVersion, int manifestCode, String manifestVersion,
                                   String[] digests) {
        // Null digests become an empty array, which never equals the one-element expected array.
        String[] actual = digests == null ? new String[0] : digests;
        // Exactly one signing digest must be present, and it must equal the app's signer with
        // matching case.
        String[] expected = new String[]{app.signer};
        // The archive code must be positive and equal the manifest code. A manifest code of 0
        // accepts any positive code only for release-API apps.
        return app.packageName.equals(packageName) && archiveCode > 0
                && (archiveCode == manifestCode || manifestCode == 0 && app.releaseApi)
                && manifestVersion.equals(archiveVersion) && Arrays.equals(expected, actual);
    }

    static final class App {
        final String id, packageName, repository, manifestUrl, filePrefix;
        /**
         * minSdk is fixed at 23 for every app, and manifests may only raise it.
         */
        final String signer; final boolean releaseApi; final int minSdk = 23;

        /**
         * Entries built this way share the default signer and do not use the release API.
         */
        App(String id, String pack, String repo, String url, String prefix) {
            this(id, pack, repo, url, prefix,
                    "117dc57341c638a6f416ef256e0d9893bcdf7961acfc4c1b270b79bea8b6785f", false);
        }

        App(String id, String pack, String repo, String url, String prefix,
            String signer, boolean releaseApi) {
            this.id = id; packageName = pack; repository = repo; manifestUrl = url;
            filePrefix = prefix; this.signer = signer; this.releaseApi = releaseApi;
        }
    }
}
