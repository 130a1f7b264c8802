/*
 * Describes one promoted app for display, with its icon given either as a bitmap or as a resource
 * id.
 */
package app.promotion;

import android.graphics.Bitmap;

public class AppEntry {
    public String title;
    public String subtitle;
    public String detailUrl;
    public Bitmap icon;
    public int iconId;
    /**
     * True only for an entry made with the no-argument constructor; both filled constructors clear
     * it.
     */
    public boolean isPlaceholder = true;

    public AppEntry() {

    }

    public AppEntry(String title, String subtitle, String detailUrl, Bitmap icon) {
        isPlaceholder = false;
        this.title = title;
        this.subtitle = subtitle;
        this.detailUrl = detailUrl;
        this.icon = icon;
    }

    public AppEntry(String title, String detail, String detailUrl, int iconId) {
        isPlaceholder = false;
        this.title = title;
        this.subtitle = detail;
        this.detailUrl = detailUrl;
        this.iconId = iconId;
    }

    /**
     * Takes the value of the id query parameter from detailUrl, cut at the next '&': a URL ending
     * in details?id=com.example.app&hl=en gives com.example.app. If '?id=' is not found after the
     * first character, or detailUrl is null, the title is used instead.
     */
    public String getAppId() {
        String appId;
        try {
            int idIndex = detailUrl.indexOf("?id=");
            if (idIndex > 0) {
                appId = detailUrl.substring(idIndex + "?id=".length());
                if (appId.indexOf('&') >= 0)
                    appId = appId.substring(0, appId.indexOf('&'));
            } else
                appId = title;
        } catch (Exception e) {
            appId = title;
        }
        return appId;
    }
}
