/*
 * A stand-in for Umeng's update SDK listener (com.umeng.update.UmengUpdateListener), which no
 * registry here serves.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    /**
     * Result of UmengUpdateAgent.update: 0 an update is there, 1 no update, 2 not on WIFI while
     * updates are WIFI only.
     */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
