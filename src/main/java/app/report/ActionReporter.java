/*
 * Reads the whole action queue from AppCatalog and builds {"report":{"actions":[...]}}. It posts
 * that JSON as the form field "report" and clears the queue only when the answer parses and
 * carries result 1. Any failure is printed and leaves the queue untouched for the next send.
 */
package app.report;

import android.content.Context;

import com.rennenia.applib.utils.AppPrefs;

import app.promotion.AppCatalog;
import app.util.HttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued promotion actions to the report server; its answer with result 1 clears the
 * queue.
 */
public class ActionReporter {
    /**
     * Not final, but nothing here reassigns it.
     */
    private static String userAgent = "APPLIB/APPS 4 YOU";
    private final Context c;

    public ActionReporter(Context c) {
        this.c = c;
    }

    public void send() {
        ActionRecord[] actions = AppCatalog.getActions(c);
        try {
            JSONObject jReport = new JSONObject();
            JSONObject jActions = new JSONObject();
            JSONArray jArray = new JSONArray();

            // An empty queue still sends a report, with an empty object: {"report":{}}.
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
            InputStream is = HttpClient.post(AppPrefs.getServer(c) + "/mobile/action_report.php", userAgent, params);
            if (is != null) {
                // Reads the answer as ISO-8859-1, line by line, through an 8-character buffer,
                // putting a newline back after each line.
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line + "\n");
                }
                is.close();
                String data = total.toString();
                JSONObject entries = new JSONObject(data);
                // Any other result, or no result key, keeps the queue. clearActions removes every
                // row, including actions logged while this request was in flight.
                if (entries.has("result") && entries.getInt("result") == 1) {
                    AppCatalog.clearActions(c);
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
}
