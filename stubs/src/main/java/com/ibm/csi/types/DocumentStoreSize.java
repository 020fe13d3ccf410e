// Stand-in for the host mail server's size figures (see README): kilobytes.
package com.ibm.csi.types;

public class DocumentStoreSize {
	private final int _fileSize;
	private final int _currentUsage;

	public DocumentStoreSize(int fileSize, int currentUsage) {
		_fileSize = fileSize;
		_currentUsage = currentUsage;
	}

	/** Every document, deleted ones included. */
	public int getFileSize() {
		return _fileSize;
	}

	/** The space used: the documents that are not deleted. */
	public int getCurrentUsage() {
		return _currentUsage;
	}
}
