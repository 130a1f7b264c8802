package app.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.core.AppPrefs;
import app.core.EventLogger;
import app.report.ActionRecord;
import app.report.ActionReporter;
import app.util.HttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallReceiver extends BroadcastReceiver {
    private static String userAgent = "APPLIB/APPS 4 YOU";
    private SharedPreferences prefs;
    private int featureMask = 1;
    private int appsMethod = -5;

    private SharedPreferences getPrefs(Context c) {
        if (prefs == null) {
            prefs = AppPrefs.getSharedPreferences(c);
        }
        return prefs;
    }

    private void reportEvent(Context c, EventLogger logger, int method, String act, String apk_package) {
        if (isFeatureEnabled(c) == false || getMethod(c) < 0) return;
        if (logger != null)
            logger.trackAction(method, act, apk_package, 1L);
        PromoStore.addAction(c, method, act, apk_package);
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
            EventLogger.getInstance(c).trackEvent(m, "already installed", apk_package, 1L);
        } else {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(c, AppInstallReceiver.class);
            i.putExtra("APP_PACKAGE", apk_package.toLowerCase());
            i.putExtra("AD_METHOD", method);
            i.putExtra("SND_PKG", c.getPackageName());
            i.putExtra("FIRST_TIME", "FIRST_TIME");

            PendingIntent pi = PendingIntent.getBroadcast(c, (int) System.currentTimeMillis() / 1000, i, PendingIntent.FLAG_ONE_SHOT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 3, pi);
        }
    }

    private static void trace(String msg) {
    }

    private static boolean isAppInstalled(Context c, String apk_package) {
        List<ApplicationInfo> packs = AppPrefs.getInstalledApplications(c,
                PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : packs) {
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                if (appInfo.packageName.contains(apk_package))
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
        ActionRecord[] actions = PromoStore.getActions(c);
        try {
            JSONObject jReport = new JSONObject();
            JSONObject jActions = new JSONObject();
            JSONArray jArray = new JSONArray();

            if (actions != null && actions.length > 0) {
                for (ActionRecord action : actions) {
                    JSONObject entry = new JSONObject();
                    entry.put("Method", action.method);
                    entry.put("Action", action.action);
                    entry.put("Package", action.packageName);

                    jArray.put(entry);
                }
                jActions.put("actions", jArray);
            }
            jReport.put("report", jActions);

            HashMap<String, String> params = new HashMap<>();
            params.put("report", jReport.toString());
            InputStream is = HttpClient.post("https://reports.example/mobile/action_report.php", userAgent, params);
            if (is != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line + "\n");
                }
                is.close();
                String data = total.toString();
                JSONObject entries = new JSONObject(data);
                if (entries.has("result") && entries.getInt("result") == 1) {
                    PromoStore.clearActions(c);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context c, Intent i) {
        String apk_package = i.getStringExtra("APP_PACKAGE");
        String method = i.getStringExtra("AD_METHOD");
        String snd_package = i.getStringExtra("SND_PKG");
        String our_package = c.getPackageName();

        if (apk_package == null || method == null || snd_package == null ||
                snd_package.equals(our_package) == false ||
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
            reportEvent(c, logger, getMethod(c), "INSTALLED", "" + apk_package);
            trace("installed" + apk_package);
            logger.trackEvent(m, "installed", apk_package, 1L);
            if (isFeatureEnabled(c) && AppPrefs.canSendReports(c)) {
                (new ActionReporter(c)).send();
            }
        } else {
            String firstTime = i.getStringExtra("FIRST_TIME");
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
                logger.trackEvent(m, "not installed", apk_package, 1L);
            }
        }

    }
}
