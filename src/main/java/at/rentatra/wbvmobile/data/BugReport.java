/*
 * Holds a bug report's device id, message text and location id.
 */
package at.rentatra.wbvmobile.data;

public class BugReport {
    public String deviceId;
    public String message;
    public int locationId;
}
