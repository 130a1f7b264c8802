/*
 * Checks whether a promoted package gets installed after the user is sent to it. scheduleInstall
 * logs an already-installed package at once, or sets an alarm that delivers this receiver three
 * minutes later. onReceive then logs an install. On a first miss it sets one more alarm seven
 * minutes later, and if that second check also misses it logs "not installed". Installs also go
 * through reportEvent and may trigger an ActionReporter upload, gated by a feature bit and a
 * stored method value.
 */
package app.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.rennenia.applib.utils.AppPrefs;
import com.rennenia.applib.utils.EventLogger;

import app.report.ActionReporter;

import java.util.List;

public class AppInstallReceiver extends BroadcastReceiver {
    private SharedPreferences prefs;
    /**
     * Bit tested against the stored Feat value. With the default of 14 (binary 1110), bit 0 is
     * clear, so the feature is off unless the preference sets it.
     */
    private int featureMask = 1;
    /**
     * -5 marks the cached method value as not read yet.
     */
    private int appsMethod = -5;

    private SharedPreferences getPrefs(Context c) {
        if (prefs == null) {
            prefs = AppPrefs.getPrefs(c);
        }
        return prefs;
    }

    /**
     * Does nothing unless the feature bit is set and the stored method is non-negative; the
     * preference default of -1 keeps it off.
     */
    private void reportEvent(Context c, EventLogger logger, int method, String act, String apk_package) {
        if (!isFeatureEnabled(c) || getMethod(c) < 0) return;
        if (logger != null)
            logger.record(method, act, apk_package, 1L);
        AppCatalog.logEvent(c, method, act, apk_package);
        if (AppPrefs.canSendReports(c)) {
            sendReport(c);
        }
    }

    public static void scheduleInstall(Context c, String apk_package, String method) {

        if (isAppInstalled(c, apk_package)) {
            String m;
            if (method.equals("METHOD_FA4U"))
                m = "FrontApps4You";
            else m = "Apps4You";
            trace("installed" + apk_package);
            EventLogger.getInstance(c).track(m, "already installed", apk_package, 1L);
        } else {
            // The extras let onReceive rebuild the request. FIRST_TIME marks the first check, and
            // SND_PKG lets onReceive ignore intents that name another app.
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(c, AppInstallReceiver.class);
            i.putExtra("APP_PACKAGE", apk_package);
            i.putExtra("AD_METHOD", method);
            i.putExtra("SND_PKG", c.getPackageName());
            i.putExtra("FIRST_TIME", "FIRST_TIME");

            // The request code varies with the clock, so checks scheduled at different times get
            // separate PendingIntents. 1000 * 60 * 3 is 180,000 ms.
            PendingIntent pi = PendingIntent.getBroadcast(c, (int) System.currentTimeMillis() / 1000, i, PendingIntent.FLAG_ONE_SHOT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 3, pi);
        }
    }

    private static void trace(String msg) {
    }

    /**
     * Only apps that are neither system apps nor updated system apps count, so a preinstalled
     * package reads as not installed.
     */
    private static boolean isAppInstalled(Context c, String apk_package) {
        List<ApplicationInfo> packs = AppPrefs.getInstalledApps(c,
                PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : packs) {
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                if (appInfo.packageName.equals(apk_package))
                    return true;
            }
        }
        return false;
    }

    private int getMethod(Context c) {
        if (appsMethod == -5) {
            appsMethod = getPrefs(c).getInt("APPSFORYOUMETHOD", -1);
        }
        return appsMethod;
    }

    private boolean isFeatureEnabled(Context c) {
        return (getPrefs(c).getInt("Feat", 14) & featureMask) == featureMask;
    }

    private void sendReport(Context c) {
        (new ActionReporter(c)).send();
    }

    @Override
    public void onReceive(Context c, Intent i) {
        String apk_package = i.getStringExtra("APP_PACKAGE");
        String method = i.getStringExtra("AD_METHOD");
        String snd_package = i.getStringExtra("SND_PKG");
        String our_package = c.getPackageName();

        // Drops intents that lack an extra, name another sender package, or carry a package name
        // of one character or less.
        if (apk_package == null || method == null || snd_package == null ||
                !snd_package.equals(our_package) ||
                apk_package.length() <= 1) {
            return;
        }

        String m;
        if (method.equals("METHOD_FA4U"))
            m = "FrontApps4You";
        else
            m = "Apps4You";

        EventLogger logger = EventLogger.getInstance(c);
        if (isAppInstalled(c, apk_package)) {
            reportEvent(c, logger, getMethod(c), "INSTALLED", apk_package);
            trace("installed" + apk_package);
            logger.track(m, "installed", apk_package, 1L);
            if (isFeatureEnabled(c) && AppPrefs.canSendReports(c)) {
                (new ActionReporter(c)).send();
            }
        } else {
            String firstTime = i.getStringExtra("FIRST_TIME");
            // A first miss gets a second check 7 minutes (420,000 ms) later, marked NOT so that a
            // second miss is logged rather than rescheduled. That makes ten minutes in all after
            // scheduleInstall.
            if (firstTime != null && firstTime.equals("FIRST_TIME")) {

                AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                Intent i2 = new Intent(c, AppInstallReceiver.class);
                i2.putExtra("APP_PACKAGE", apk_package);
                i2.putExtra("AD_METHOD", method);
                i2.putExtra("SND_PKG", snd_package);
                i2.putExtra("FIRST_TIME", "NOT");

                PendingIntent pi = PendingIntent.getBroadcast(c, (int) System.currentTimeMillis() / 1000, i2, PendingIntent.FLAG_ONE_SHOT);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 7, pi);

            } else {
                trace("not installed" + apk_package);
                logger.track(m, "not installed", apk_package, 1L);
            }
        }

    }
}
