/*
 * Parses an update description for a recommended app into final fields and then runs the policy
 * validation, so a constructed instance has passed both steps. Release-API apps read a release
 * JSON, which needs a stable vX.Y.Z tag and one uploaded asset with a sha256 digest. Other apps
 * read a schema-1 manifest with explicit fields. Any missing JSON key or failed check throws.
 */
package rocks.aston.hongguotv;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecommendedAppManifest {
    final int code, minSdk; final long size; final String version, sha, url;

    RecommendedAppManifest(RecommendedAppPolicy.App app, String raw) throws Exception {
        JSONObject data = new JSONObject(raw); String pack;
        if (app.releaseApi) {
            if (data.getBoolean("draft") || data.getBoolean("prerelease"))
                throw new IOException("not_stable");
            String tag = data.getString("tag_name");
            if (!tag.matches("v[0-9]+\\.[0-9]+\\.[0-9]+"))
                throw new IOException("release_tag");
            // The release path has no version code, so code is 0. Validation accepts 0 only for
            // release-API apps, and archive matching then accepts any positive code.
            version = tag.substring(1); code = 0; minSdk = app.minSdk;
            pack = app.packageName; JSONObject asset = null;
            // Example: tag v1.2.3 with prefix "yunying-tv-" expects an asset named
            // "yunying-tv-1.2.3.apk".
            String expected = app.filePrefix + version + ".apk";
            JSONArray assets = data.getJSONArray("assets");
            for (int i = 0; i < assets.length(); i += 1) {
                JSONObject item = assets.getJSONObject(i);
                if (expected.equals(item.getString("name"))) {
                    // A second asset with the same name is rejected rather than picking one.
                    if (asset != null) throw new IOException("duplicate_asset"); asset = item;
                }
            }
            if (asset == null || !"uploaded".equals(asset.getString("state")))
                throw new IOException("missing_asset");
            String digest = asset.getString("digest");
            if (!digest.startsWith("sha256:")) throw new IOException("missing_digest");
            // Removes the 7-character "sha256:" prefix and lowercases the rest to match the
            // manifest path.
            sha = digest.substring(7).toLowerCase(Locale.ROOT);
            size = asset.getLong("size"); url = asset.getString("browser_download_url");
        } else {
            if (data.getInt("schema") != 1) throw new IOException("manifest");
            code = data.getInt("version_code"); minSdk = data.getInt("min_sdk");
            size = data.getLong("size"); version = data.getString("version_name");
            sha = data.getString("sha256").toLowerCase(Locale.ROOT);
            url = data.getString("download_url"); pack = data.getString("package_name");
        }
        RecommendedAppPolicy.validate(app, pack, code, version, minSdk, size, sha, url);
    }
}
