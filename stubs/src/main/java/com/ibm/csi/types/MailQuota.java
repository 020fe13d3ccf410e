// Stand-in for the quota that the host's home mail server reports (see README).
package com.ibm.csi.types;

public class MailQuota {
	private final String _serverName;
	private final DocumentStoreProperties _properties;
	private final DocumentStoreSize _currentSize;

	public MailQuota(String serverName, DocumentStoreProperties properties, DocumentStoreSize currentSize) {
		_serverName = serverName;
		_properties = properties;
		_currentSize = currentSize;
	}

	public String getServerName() {
		return _serverName;
	}

	public int getQuotaSize() {
		return _properties.getQuotaSize();
	}

	public int getQuotaWarningThreshold() {
		return _properties.getQuotaWarningThreshold();
	}

	public QuotaMethod getQuotaMethod() {
		return _properties.getQuotaMethod();
	}

	public DocumentStoreSize getCurrentSize() {
		return _currentSize;
	}
}
