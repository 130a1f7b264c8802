/*
 * Form-encodes the params as UTF-8, posts them to url with the given user agent, and hands back
 * the response body stream. The caller must read that stream and close it.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    /**
     * Posts the params as a form. Returns the answer's body, or null when the answer is not 200.
     */
    public static InputStream post(String url, String userAgent, HashMap<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Fields follow HashMap iteration order and are joined with '&'. URLEncoder turns spaces
        // into '+', so {a=1, b=x y} can be sent as a=1&b=x+y.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = connection.getOutputStream();
        os.write(form.toString().getBytes("UTF-8"));
        os.close();
        // getResponseCode sends the request and waits for the status. The connection is
        // disconnected only on this null path; on success the open stream belongs to the caller.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return connection.getInputStream();
    }
}
