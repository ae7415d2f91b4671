/*
 * Reports a download's id, its progress percent, and its outcome with the file path.
 */
package t.device.api;

public interface TPDownloadListener {
    void onStart(long id);

    void onProcess(float percent);

    void isFinish(boolean ok, String path);
}
