/*
 * Turns a PackageInstaller status and its detail text into a message for the user. A detail
 * mentioning INSTALL_FAILED_USER_RESTRICTED takes precedence, then the legacy check for Android 6
 * to 7, then a fixed text for each failure status. The first path always appends the trimmed
 * details in full-width parentheses; the others append them only when they are not blank.
 */
package rocks.aston.hongguotv;

import android.content.pm.PackageInstaller;
import android.os.Build;
import java.util.Locale;

final class UpdateInstallStatus {

    static String message(int status, String details) {
        // An sdkInt of 0 is below M, so this overload never takes the legacy branch.
        return message(status, details, 0);
    }

    static String message(int status, String details, int sdkInt) {
        if (details != null && details.contains("INSTALL_FAILED_USER_RESTRICTED")) {
            return "系统限制了本次安装，可保存安装包后自行安装（"
                    + details.trim()
                    + "）";
        }
        if (legacyInstallerFailure(status, details, sdkInt)) {
            return appendDetail(
                    "系统安装器未完成，可保存安装包后自行安装",
                    details
            );
        }
        String base;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                base = "安装已取消";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                base = "设备安全策略阻止了安装";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                base = "安装包与此设备不兼容";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                base = "系统未能识别此安装包";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                base = "安装包与设备中现有应用冲突";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                base = "设备存储空间不足";
                break;
            case PackageInstaller.STATUS_FAILURE_TIMEOUT:
                base = "系统安装器响应超时";
                break;
            default:
                base = "系统安装未完成";
                break;
        }
        return appendDetail(base, details);
    }

    // On Android 6-7, an "incompatible" result without a specific cause is treated as an installer failure.
    static boolean legacyInstallerFailure(
            int status,
            String details,
            int sdkInt
    ) {
        if (status != PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                || sdkInt < Build.VERSION_CODES.M
                || sdkInt > Build.VERSION_CODES.N_MR1) {
            return false;
        }
        // Upper-casing with Locale.ROOT makes the matching case-insensitive, and null details
        // count as empty. So an incompatible status on API 23 to 25 with no details is treated as
        // an installer failure. Example: "INSTALL_FAILED_NO_MATCHING_ABIS" names a genuine cause
        // and returns false.
        String normalized = details == null
                ? ""
                : details.toUpperCase(Locale.ROOT);
        return !normalized.contains("NO_MATCHING_ABIS")
                && !normalized.contains("CPU_ABI")
                && !normalized.contains("OLDER_SDK")
                && !normalized.contains("NEWER_SDK")
                && !normalized.contains("MISSING_FEATURE")
                && !normalized.contains("INVALID_APK");
    }

    /**
     * Null or blank details leave the message unchanged; otherwise the trimmed details are added
     * in full-width parentheses.
     */
    private static String appendDetail(String message, String details) {
        return details == null || details.trim().isEmpty()
                ? message
                : message + "（" + details.trim() + "）";
    }

    static boolean needsUserAction(int status) {
        return status == PackageInstaller.STATUS_PENDING_USER_ACTION;
    }

    private UpdateInstallStatus() {
    }
}
