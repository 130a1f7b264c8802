package app.promotion;

import android.graphics.Bitmap;

public class AppEntry {
    public String title;
    public String subtitle;
    public String detailUrl;
    public Bitmap icon;
    public int rank;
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

    public AppEntry(String title, String detail, String detailUrl, int rank) {
        isPlaceholder = false;
        this.title = title;
        this.subtitle = detail;
        this.detailUrl = detailUrl;
        this.rank = rank;
    }

    public String getAppId() {
        String appId;
        try {
            int apidIndex = detailUrl.indexOf("?id=");
            int idOffset = 4;
            if (apidIndex > 0) {
                appId = detailUrl.substring(apidIndex + idOffset);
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
