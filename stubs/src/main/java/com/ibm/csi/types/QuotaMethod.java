// Stand-in for the host mail server's quota methods (see README).
package com.ibm.csi.types;

public enum QuotaMethod {
	/** The quota measures the space the documents use, deleted ones left out. */
	SPACE_USED,
	/** The quota measures the database's file size. */
	FILE_SIZE;

	public String getName() {
		return name();
	}
}
