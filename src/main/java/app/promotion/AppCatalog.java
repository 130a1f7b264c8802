/*
 * Caches the apps fetched from the promotion server in a local SQLite database plus one icon file
 * per app, and keeps a queue of promotion actions for reporting. fetchAppIds posts this package,
 * its version and the locale, then replaces each returned app's row and translations, writes its
 * decoded icon and saves the server's settings in AppPrefs. isReady checks that the stored data is
 * complete before buildEntry reads it back. logEvent, getActions and clearActions form the action
 * queue that ActionReporter drains. Every method reaches the database through the one static
 * helper returned by open.
 */
package app.promotion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.rennenia.applib.utils.AppPrefs;

import app.report.ActionRecord;
import app.util.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promoted apps fetched from the promotion server, their icons, and the queued actions.
 */
public class AppCatalog {
    /**
     * Sent as the User-Agent of every fetch; ActionReporter keeps its own copy of the same string.
     */
    private static final String USER_AGENT = "APPLIB/APPS 4 YOU";
    /**
     * Shared by all static methods through open, and rebuilt whenever a call passes a context with
     * a different application context.
     */
    private static Db helper;

    /**
     * The schema has no keys or unique constraints, so fetchAppIds keeps one row per app by
     * deleting before it inserts. onUpgrade is empty, so raising the version number would leave
     * the existing tables as they are.
     */
    private static class Db extends SQLiteOpenHelper {
        private final Context context;

        Db(Context context) {
            super(context, "appcatalog.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Apps (AppId INTEGER, Package TEXT, Version TEXT)");
            db.execSQL("CREATE TABLE Translations (AppId INTEGER, Lang TEXT, Title TEXT, Description TEXT, AppList TEXT)");
            db.execSQL("CREATE TABLE Actions (Method INTEGER, Action TEXT, Package TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so two threads cannot build two helpers at once. The application context is
     * compared by identity. The first getWritableDatabase call creates the file and runs onCreate.
     */
    private static synchronized SQLiteDatabase open(Context c) {
        if (helper == null || helper.context != c.getApplicationContext()) {
            helper = new Db(c.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Each app gets one file in the internal files directory, named from its AppId: id 7 gives
     * a4u_icon_7.png. fetchAppIds, isReady and buildEntry all depend on this same name.
     */
    private static File iconFile(Context c, int appId) {
        return new File(c.getFilesDir(), "a4u_icon_" + appId + ".png");
    }

    /**
     * Appends one row with no de-duplication, so logging the same action twice queues it twice.
     */
    public static void logEvent(Context c, int method, String action, String label) {
        ContentValues values = new ContentValues();
        values.put("Method", method);
        values.put("Action", action);
        values.put("Package", label);
        open(c).insert("Actions", null, values);
    }

    /**
     * The array is sized from the row count and filled in cursor order; an empty table gives an
     * empty array, not null.
     */
    public static ActionRecord[] getActions(Context c) {
        Cursor cursor = open(c).query("Actions", new String[]{"Method", "Action", "Package"}, null, null, null, null, null);
        ActionRecord[] actions = new ActionRecord[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            actions[i] = new ActionRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        return actions;
    }

    /**
     * Deletes every row, including any logged after getActions read the queue.
     */
    public static void clearActions(Context c) {
        open(c).delete("Actions", null, null);
    }

    /**
     * Stays 0 until a fetch completes, then holds the answer's "version" value.
     */
    public static int getDbVersion(Context c) {
        return AppPrefs.getPrefs(c).getInt("A4U_DB_VERSION", 0);
    }

    /**
     * Asks the promotion server for its apps, stores them with their translations and icons, and
     * returns the ids of its app list. Null when the server can't be reached or answers nothing
     * usable.
     */
    public static int[] fetchAppIds(Context c, int version, String locale) {
        HashMap<String, String> params = new HashMap<>();
        params.put("package", c.getPackageName());
        // The version goes to the server as a decimal string.
        params.put("version", "" + version);
        params.put("locale", locale);
        try {
            InputStream is = HttpClient.post(AppPrefs.getServer(c) + "/mobile/apps4you.php", USER_AGENT, params);
            // HttpClient returns null for any answer other than 200; nothing is stored in that
            // case.
            if (is == null) return null;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until a read returns 0 or -1.
            for (int n; (n = is.read(buffer)) > 0; ) data.write(buffer, 0, n);
            is.close();
            // The whole body is decoded as UTF-8 before parsing. Malformed JSON throws
            // JSONException, which the catch below turns into null.
            JSONObject answer = new JSONObject(data.toString("UTF-8"));

            SQLiteDatabase db = open(c);
            // No transaction wraps this loop, so apps written before a failing entry stay written.
            JSONArray apps = answer.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject japp = apps.getJSONObject(i);
                AppRecord record = AppRecord.fromJson(japp);
                JSONArray translations = japp.getJSONArray("translations");
                for (int j = 0; j < translations.length(); j++) {
                    record.addTranslation(translations.getJSONObject(j));
                }
                // Deleting first means a refetched app replaces its old row and translations
                // instead of duplicating them.
                db.execSQL(record.getDeleteQuery());
                db.execSQL(record.getDeleteTranslationsQuery());
                db.insert("Apps", null, record.toContentValues());
                ContentValues[] translationValues = record.getTranslationValues();
                if (translationValues != null) {
                    for (ContentValues values : translationValues) db.insert("Translations", null, values);
                }
                // The row and translations are already inserted when the icon is written. If
                // decoding or writing the icon throws, the app is left without an icon, and
                // isReady reports it as not ready.
                FileOutputStream icon = new FileOutputStream(iconFile(c, japp.getInt("AppId")));
                icon.write(Base64.decode(japp.getString("Icon"), Base64.DEFAULT));
                icon.close();
            }
            // Every getString and getInt here runs before apply, so a missing key throws and no
            // preference is changed.
            String appList = answer.getString("AppList");
            AppPrefs.getPrefs(c).edit()
                    .putInt("A4U_DB_VERSION", answer.getInt("version"))
                    .putInt("Feat", answer.getInt("Feat"))
                    .putInt("APPSFORYOUMETHOD", answer.getInt("APPSFORYOUMETHOD"))
                    .putString("APPSFORYOULIST", appList).apply();
            return AppRecord.parseIds(appList, version);
        } catch (IOException | JSONException e) {
            // I/O failures and JSON failures both end here and give null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every id has its app row, a translation and an icon.
     */
    public static boolean isReady(Context c, int[] ids) {
        // Stops at the first id that is missing a row, a translation or an icon. An empty ids
        // array gives true.
        SQLiteDatabase db = open(c);
        for (int id : ids) {
            String[] args = {"" + id};
            if (DatabaseUtils.queryNumEntries(db, "Apps", "AppId=?", args) == 0 ||
                    DatabaseUtils.queryNumEntries(db, "Translations", "AppId=?", args) == 0 ||
                    !iconFile(c, id).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ids with no Apps row are skipped, so the list can be shorter than ids; the order of ids is
     * kept.
     */
    public static ArrayList<String> toPackageNames(Context c, int[] ids) {
        ArrayList<String> packages = new ArrayList<>();
        for (int id : ids) {
            String pkg = getPackage(c, id);
            if (pkg != null) packages.add(pkg);
        }
        return packages;
    }

    /**
     * Gives the first matching row's package, or null when the app has no row.
     */
    private static String getPackage(Context c, int id) {
        Cursor cursor = open(c).query("Apps", new String[]{"Package"}, "AppId=?", new String[]{"" + id}, null, null, null);
        String pkg = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return pkg;
    }

    /**
     * Returns -1 when no app has this package.
     */
    public static int getIdForPackage(Context c, String pkg) {
        Cursor cursor = open(c).query("Apps", new String[]{"AppId"}, "Package=?", new String[]{pkg}, null, null, null);
        int id = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return id;
    }

    /**
     * The app's title and description in the locale, else in EN, its store link and its icon.
     */
    public static AppEntry buildEntry(Context c, int id, byte appType, String locale) {
        // The ORDER BY sorts on Lang='EN', where false (0) comes before true (1). The locale's row
        // therefore comes first when it exists, and the EN row is the fallback. Title and
        // description stay null when neither row exists.
        Cursor cursor = open(c).query("Translations", new String[]{"Title", "Description"},
                "AppId=? AND Lang IN (?, 'EN')", new String[]{"" + id, locale}, null, null,
                "Lang='EN'");
        String title = null;
        String description = null;
        if (cursor.moveToFirst()) {
            title = cursor.getString(0);
            description = cursor.getString(1);
        }
        cursor.close();
        // BitmapFactory.decodeFile returns null when the icon file is missing or unreadable, so
        // the entry's icon can be null.
        return new AppEntry(title, description, "market://details?id=" + getPackage(c, id),
                BitmapFactory.decodeFile(iconFile(c, id).getPath()));
    }
}
