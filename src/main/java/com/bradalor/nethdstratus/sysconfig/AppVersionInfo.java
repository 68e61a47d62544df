package com.bradalor.nethdstratus.sysconfig;

/**
 * One store listing of the app: version code, version name and, when the store gives them, the
 * recent changes.
 */
public class AppVersionInfo {

    /**
     * Compared with the installed versionCode to decide whether an update exists; the version name
     * is what the user sees.
     */
    private int mVersionCode;
    private String mVersion;
    /**
     * May be null; the update dialog then leaves out the changes part.
     */
    private String mRecentChanges;

    public AppVersionInfo() {
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getRecentChanges() {
        return mRecentChanges;
    }

    public void setRecentChanges(String recentChanges) {
        mRecentChanges = recentChanges;
    }
}
