package at.rentatra.wbvmobile.data;

public class BugReport {
    /**
     * Plain data object for a bug report.
     */
    public String deviceId;
    public String message;
    public int locationId;
}
