/*
 * Holds one snapshot of a mail database's quota and size figures, server name, quota method and
 * replica flag, as built by QuotaService.updateAll.
 */
package com.ibm.notes.mail.quota.services;

import com.ibm.csi.types.QuotaMethod;

public class QuotaData {

	/**
	 * Numbers default to -1 and references to null, the same values QuotaService returns when a
	 * figure could not be read.
	 */
	public int _quotaSize = -1;
	public int _quotaWarningThreshold = -1;
	public int _fileSize = -1;
	public int _currentUsage = -1;
	public String _serverName = null;
	public QuotaMethod _quotaMethod = null;
	public boolean _isUsersMailReplica = false;

	public QuotaData() {
	}

	public QuotaData(int quotaSize, int quotaWarningThreshold, int fileSize,
			int currentUsage, String serverName,
			QuotaMethod quotaMethod, boolean isUsersMailReplica) {
		_quotaSize = quotaSize;
		_quotaWarningThreshold = quotaWarningThreshold;
		_fileSize = fileSize;
		_currentUsage = currentUsage;
		_serverName = serverName;
		_quotaMethod = quotaMethod;
		_isUsersMailReplica = isUsersMailReplica;
	}
}
