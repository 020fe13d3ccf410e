// Stand-in for the host mail server's error (see README).
package com.ibm.csi.types;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int _errorCode;

	public ServiceException(int errorCode, String message) {
		super(message);
		_errorCode = errorCode;
	}

	public int getErrorCode() {
		return _errorCode;
	}
}
