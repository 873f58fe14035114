/*
 * A stand-in for Umeng's update SDK answer (com.umeng.update.UpdateResponse), which no registry
 * here serves. The app only passes it back to showUpdateDialog, so it holds nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
