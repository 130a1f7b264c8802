/*
 * An immutable triple that AppCatalog.getActions reads from the Actions table and ActionReporter
 * turns into JSON.
 */
package app.report;

/**
 * One queued promotion action.
 */
public class ActionRecord {
    public final int method;
    public final String action;
    public final String packageName;

    public ActionRecord(int method, String action, String packageName) {
        this.method = method;
        this.action = action;
        this.packageName = packageName;
    }
}
