/*
 * Reports whether a package is installed and enabled by asking the package manager for its
 * ApplicationInfo; an unknown name counts as not installed, and the constant names the package to
 * check.
 */
package in.lorverex.imagesearchkeyboard.wastickers;

import android.content.pm.PackageManager;

public class WhatsAppChecker {
    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";

    /**
     * True when the package is installed and enabled.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
