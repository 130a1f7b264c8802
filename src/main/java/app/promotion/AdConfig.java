/*
 * Holds one ad placement setting: provider, ad type, publisher id and timeout. It is built
 * directly or from a JSON object and written out as ContentValues under the same keys the JSON
 * uses.
 */
package app.promotion;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    public String provider;
    public String type;
    public String pubId;
    public long timeout;

    public AdConfig(String provider, String type, String pubId, long timeout) {
        this.provider = provider;
        this.type = type;
        this.pubId = pubId;
        this.timeout = timeout;
    }

    /**
     * Every key is required; a missing or wrongly typed value throws JSONException.
     */
    public AdConfig(JSONObject jobject) throws JSONException {
        provider = jobject.getString("AdProvider");
        type = jobject.getString("AdType");
        pubId = jobject.getString("PubId");
        timeout = jobject.getLong("timeout");
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("AdProvider", provider);
        values.put("AdType", type);
        values.put("PubId", pubId);
        values.put("timeout", timeout);

        return values;
    }
}
