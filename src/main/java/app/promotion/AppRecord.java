/*
 * Holds one promoted-app catalog record parsed from JSON, together with its translations, and
 * turns it into ContentValues and SQL for the Apps and Translations tables. A record is made
 * through fromJson or fromJsonAlt, and translations are added one JSON object at a time. The
 * static helpers encode and decode ids as three-digit hex.
 */
package app.promotion;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRecord {
    private int appId;
    private String packageName;
    private String version;
    private ArrayList<Translation> translations;


    /**
     * translations stays null until addTranslation is first called.
     */
    private AppRecord(JSONObject jobject) throws JSONException {
        appId = jobject.getInt("AppId");
        packageName = jobject.getString("Package");
        version = jobject.getString("Version");
    }

    public static int getDbVersion(Context c) {
        return AppCatalog.getDbVersion(c);
    }

    /**
     * Pads to three hex digits to match parseIds: 0xA gives 00a and 0x1F gives 01f. Values from
     * 0x100 up are left as they are, and values above 0xFFF give more than three digits.
     */
    public static String toHex(int i) {
        StringBuilder hexString = new StringBuilder();
        hexString.append(Integer.toHexString(i));

        if (hexString.length() < 2)
            hexString.insert(0, "00");
        else if (hexString.length() < 3)
            hexString.insert(0, '0');
        return hexString.toString();
    }

    /**
     * Matches on either the id or the package, so a row sharing only one of them is also removed;
     * the package name goes through sqlEscapeString.
     */
    private String buildDeleteSql(int appId, String packageName) {
        return "DELETE FROM Apps WHERE AppId=\"" + appId + "\" OR " +
                "Package=" + DatabaseUtils.sqlEscapeString(packageName) + ";";
    }

    /**
     * Reads hexIds as consecutive three-digit hex ids and skips the given appId. With appId 10,
     * 00a01f yields [31]: 00a is 10 and dropped, while 01f is 31. Characters past the last full
     * group are ignored. Returns null for input shorter than three characters or when every id was
     * skipped; a non-hex group throws NumberFormatException.
     */
    public static int[] parseIds(String hexIds, int appId) {
        int[] idInts;
        int itemSize = 3;
        int ids_len = hexIds.length() / itemSize;

        if (ids_len == 0) return null;

        int start = 0;
        int end = itemSize;
        ArrayList<Integer> tmp_list = new ArrayList<>();
        for (int i = 0; i < ids_len; i++) {
            String s = hexIds.substring(start, end);
            int iid = Integer.parseInt(s, 16);
            if (iid != appId) {
                tmp_list.add(iid);
            }
            start = end;
            end += itemSize;
        }
        if (tmp_list.size() > 0) {
            idInts = new int[tmp_list.size()];
            int i = 0;
            for (int o : tmp_list) {
                idInts[i++] = o;
            }
        } else return null;

        return idInts;
    }

    public static AppRecord fromJson(JSONObject jobject) throws JSONException {
        return new AppRecord(jobject);
    }

    public static AppRecord fromJsonAlt(JSONObject jobject) throws JSONException {
        return new AppRecord(jobject);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("AppId", appId);
        values.put("Package", packageName);
        values.put("Version", version);
        return values;
    }

    /**
     * A translation whose text cannot be converted is logged and left out, but missing JSON keys
     * still throw.
     */
    public void addTranslation(JSONObject trans) throws JSONException {
        if (translations == null) translations = new ArrayList<>();
        try {
            Translation translation = new Translation(
                    trans.getInt("AppId"),
                    trans.getString("Lang"),
                    trans.getString("Title"),
                    trans.getString("Description"),
                    trans.getString("AppList"));
            translations.add(translation);
        } catch (UnsupportedEncodingException ue) {
            Log.e("Translation", "Error encoding translation: " + ue.getLocalizedMessage());
        }
    }

    public String getDeleteQuery() {
        return buildDeleteSql(appId, packageName);
    }

    /**
     * With appId 5, the query removes rows with AppId 5 and 4101.
     */
    public String getDeleteTranslationsQuery() {
        // deletes the app's translations and those stored under AppId + 0x1000
        return "DELETE FROM Translations WHERE " +
                "AppId=\"" + (appId) + "\" OR " +
                "AppId=\"" + (appId + 0x1000) + "\";";
    }

    /**
     * Returns null rather than an empty array when no translations were added.
     */
    public ContentValues[] getTranslationValues() {
        if (translations == null || translations.size() <= 0) return null;
        ContentValues[] values = new ContentValues[translations.size()];
        for (int i = 0; i < translations.size(); i++)
            values[i] = translations.get(i).toContentValues();

        return values;
    }
}
