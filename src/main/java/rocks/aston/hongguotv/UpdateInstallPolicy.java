/*
 * Decides the order in which install routes are tried and whether the package-installer session
 * route may be used. Before Android O the session route is always allowed; from O on it depends on
 * the caller's settings flag. When the session route is refused, the route list ends with SETTINGS
 * instead of SESSION.
 */
package rocks.aston.hongguotv;

import android.os.Build;

final class UpdateInstallPolicy {

    static final String VIEW = "view";
    static final String INSTALL_PACKAGE = "install_package";
    static final String SESSION = "session";
    static final String SETTINGS = "settings";

    static String[] routes(boolean canUseSession) {
        return canUseSession
                ? new String[]{VIEW, INSTALL_PACKAGE, SESSION}
                : new String[]{VIEW, INSTALL_PACKAGE, SETTINGS};
    }

    /**
     * Only VIEW moves on to INSTALL_PACKAGE; every other value, including null, retries with VIEW.
     */
    static String retryRoute(String currentRoute) {
        return VIEW.equals(currentRoute) ? INSTALL_PACKAGE : VIEW;
    }

    static boolean canUsePackageInstallerSession(
            int sdkInt,
            boolean allowedBySettings
    ) {
        return sdkInt < Build.VERSION_CODES.O || allowedBySettings;
    }

    private UpdateInstallPolicy() {
    }
}
