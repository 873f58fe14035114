/*
 * A stand-in for Umeng's update SDK answer (com.umeng.update.UpdateResponse), which no registry
 * here serves. It holds what an update check answers.
 */
package com.umeng.update;

public class UpdateResponse {
    /** true when a newer version is offered. */
    public final boolean hasUpdate;
    /** version name of the offered (or, with no update, the installed) version. */
    public final String version;
    /** what changed in the offered version. */
    public final String updateLog;
    /** download url of the offered apk. */
    public final String path;

    public UpdateResponse(boolean hasUpdate, String version, String updateLog, String path) {
        this.hasUpdate = hasUpdate;
        this.version = version;
        this.updateLog = updateLog;
        this.path = path;
    }
}
