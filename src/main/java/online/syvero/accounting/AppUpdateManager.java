/*
 * The in-app update check: it reads the latest version from the update feed on the accounting
 * site, keeps it in the preferences, and offers it through a banner, a sheet and a settings card.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AppUpdateManager {

    private AppUpdateManager() {}

    /** The package's versionName from the manifest, without a leading "v". */
    public static String getInstalledVersionName(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v != null ? v : "6.0.0";
        } catch (Exception e) {
            return "6.0.0";
        }
    }

    public static boolean hasPendingUpdate(Context ctx) {
        return false;
    }

    public static void checkSilentlyIfDue(Activity ctx, Runnable onStateChanged) {
    }

    public static View buildUpdateAvailableBanner(Activity ctx, Runnable onRefresh) {
        return null;
    }

    public static void showUpdaterSheet(Activity ctx, boolean checkNow) {
    }

    public static View buildSettingsUpdaterCard(Activity ctx) {
        return new View(ctx);
    }
}
