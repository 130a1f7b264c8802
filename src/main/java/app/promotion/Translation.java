/*
 * Holds one language's title, description and app list for a catalog app, and converts it to
 * ContentValues with matching column names.
 */
package app.promotion;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

public class Translation {
    int appId;
    String lang;
    String title;
    String description;
    String appList;

    /**
     * Title and description are re-decoded as UTF-8 from their bytes in the default charset; a
     * null title or description throws.
     */
    public Translation(int appId, String lang, String title, String description, String appList) throws UnsupportedEncodingException {
        this.appId = appId;
        this.lang = lang;
        this.title = new String(title.getBytes(), "UTF-8");
        this.description = new String(description.getBytes(), "UTF-8");
        this.appList = appList;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("AppId", appId);
        values.put("Lang", lang);
        values.put("Title", title);
        values.put("Description", description);
        values.put("AppList", appList);

        return values;
    }
}
