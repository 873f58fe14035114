/*
 * Orders backup entries newest first by timestamps truncated to whole seconds, computing info2
 * minus info1.
 */
package org.soltador.accountrecorder.ui;

import java.util.Comparator;

class BackupInfoComparetor implements Comparator<LocalBackupActivity.BackupInfo> {

	@Override
	public int compare(LocalBackupActivity.BackupInfo info1, LocalBackupActivity.BackupInfo info2) {
		return (int) ((info2.timestamp/1000) - (info1.timestamp/1000));
	}
	
}
