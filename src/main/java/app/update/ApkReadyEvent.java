package app.update;

/**
 * Posted through EventBus once an update APK is downloaded and verified: where it lies and the
 * version it holds, so the host can install it.
 */
public class ApkReadyEvent {
    private final String apkPath;
    private final String info;

    public ApkReadyEvent(String apkPath, String info) {
        this.apkPath = apkPath;
        this.info = info;
    }

    public String getApkPath() {
        return apkPath;
    }

    /** The version name of the downloaded build. */
    public String getInfo() {
        return info;
    }
}
