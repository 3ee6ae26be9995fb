/*
 * Streams an update package to disk, stopping once it exceeds the expected size or the global cap
 * and checking its SHA-256 digest at the end, then gives it a unique ".apk" name in the target
 * directory. saveVerified creates a temporary ".part" file and fills it through the File overload
 * of copyChecked, which wraps the stream overload and adds an fsync. Only after that does it
 * reserve a final name and rename the file. A Monitor receives the running byte count and can
 * abort at each checkpoint by throwing from check(). On failure both the temporary file and any
 * reserved name are deleted.
 */
package rocks.aston.hongguotv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

final class UpdateFiles {

    /**
     * Callback contract: check() is polled after each read, before that chunk is written, and once
     * more after the stream ends; throwing from it stops the copy. progress() gets the cumulative
     * byte count after the chunk has been written and hashed.
     */
    interface Monitor {
        void progress(long verifiedBytes);

        void check() throws IOException;
    }

    // Writes and syncs the verified copy; the file is removed unless the copy completed.
    static void copyChecked(
            InputStream input,
            File output,
            long expectedSize,
            String expectedSha256,
            Monitor monitor
    ) throws Exception {
        boolean complete = false;
        try (FileOutputStream stream = new FileOutputStream(output)) {
            copyChecked(input, stream, expectedSize, expectedSha256, monitor);
            // The sync happens before the flag is set, so a sync failure still counts as
            // incomplete and the file is deleted.
            stream.getFD().sync();
            complete = true;
        } finally {
            if (!complete) {
                output.delete();
            }
        }
    }

    // Copies while enforcing the expected size and SHA-256 digest.
    static void copyChecked(
            InputStream input,
            OutputStream output,
            long expectedSize,
            String expectedSha256,
            Monitor monitor
    ) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            monitor.check();
            total += read;
            // Checking against both the caller's size and the global cap stops an oversized stream
            // as soon as it passes either, before the extra bytes are written. Example:
            // expectedSize 1000 with two 600-byte reads gives total 1200 on the second read, which
            // throws without writing it.
            if (total > expectedSize || total > UpdatePolicy.MAX_APK_BYTES) {
                throw new IOException("安装包超过预期大小");
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            monitor.progress(total);
        }
        monitor.check();
        // A stream that ends short and a digest mismatch both fail here; the digest is compared as
        // the string UpdatePolicy.hex produces.
        if (total != expectedSize
                || !UpdatePolicy.hex(digest.digest()).equals(expectedSha256)) {
            throw new IOException("安装包完整性校验失败");
        }
    }

    // Downloads into a temporary file, then moves it to the first free "<name>[-n].apk".
    static File saveVerified(
            InputStream input,
            File directory,
            String fileName,
            long expectedSize,
            String expectedSha256,
            Monitor monitor
    ) throws Exception {
        // The second test rejects any name that is not its own last path component, such as one
        // containing a separator, so the file cannot land outside directory.
        if (!fileName.endsWith(".apk") || !new File(fileName).getName().equals(fileName)) {
            throw new IOException("安装包文件名无效");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法写入下载目录，请检查存储空间和权限");
        }
        // Creating the temporary file in the target directory keeps the later renameTo inside one
        // directory.
        File temporary = File.createTempFile(
                ".hongguo-update-",
                ".part",
                directory
        );
        File output = null;
        try {
            copyChecked(
                    input,
                    temporary,
                    expectedSize,
                    expectedSha256,
                    monitor
            );
            // Tries up to 100 names: "x.apk", then "x-1.apk" through "x-99.apk". createNewFile
            // reserves the first free one atomically as an empty placeholder, and the rename then
            // replaces it.
            for (int attempt = 0; attempt < 100; attempt++) {
                String name = attempt == 0
                        ? fileName
                        : fileName.substring(0, fileName.length() - 4)
                        + "-" + attempt + ".apk";
                File candidate = new File(directory, name);
                if (candidate.createNewFile()) {
                    output = candidate;
                    break;
                }
            }
            if (output == null) {
                throw new IOException("同名安装包过多，请清理下载目录后重试");
            }
            // The monitor gets one last chance to abort before the verified file takes its final
            // name.
            monitor.check();
            if (!temporary.renameTo(output)) {
                throw new IOException("无法保存安装包，请检查下载目录");
            }
        } catch (Throwable error) {
            temporary.delete();
            if (output != null) {
                output.delete();
            }
            throw error;
        }
        // After a successful rename the temporary path no longer exists, so this delete normally
        // finds nothing to remove.
        temporary.delete();
        return output;
    }
}
