// Stand-in for the host mail server's database properties (see README), as read from database.properties.
package com.ibm.csi.types;

public class DocumentStoreProperties {
	private final int _quotaSize;
	private final int _quotaWarningThreshold;
	private final QuotaMethod _quotaMethod;
	private final boolean _archive;
	private final DocumentStoreSize _size;

	public DocumentStoreProperties(int quotaSize, int quotaWarningThreshold, QuotaMethod quotaMethod, boolean archive,
			DocumentStoreSize size) {
		_quotaSize = quotaSize;
		_quotaWarningThreshold = quotaWarningThreshold;
		_quotaMethod = quotaMethod;
		_archive = archive;
		_size = size;
	}

	public int getQuotaSize() {
		return _quotaSize;
	}

	public int getQuotaWarningThreshold() {
		return _quotaWarningThreshold;
	}

	public QuotaMethod getQuotaMethod() {
		return _quotaMethod;
	}

	public boolean isArchive() {
		return _archive;
	}

	public int getFileSize() {
		return _size.getFileSize();
	}

	public int getCurrentUsage() {
		return _size.getCurrentUsage();
	}
}
