/*
 * Describes one APK download: its source URL, file name, request title and description.
 */
package t.device.api;

public class DownloadInfo {
    public String urlDownload;
    public String apkName;
    public String Title;
    public String Description;
}
