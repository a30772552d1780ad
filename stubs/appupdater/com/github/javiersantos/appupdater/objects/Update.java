// Stand-in for AppUpdater 2.7 (not served): the latest version the check found (the store version a
// test set, else the installed one).
package com.github.javiersantos.appupdater.objects;

/**
 * Holds only the version, unlike the library's update, which also carries release notes and a
 * download URL.
 */
public class Update {
    private final String latestVersion;

    public Update(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
