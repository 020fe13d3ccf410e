// Stand-in for the host directory's name error (see README).
package com.ibm.directoryservices.domino;

public class NameSyntaxException extends Exception {
	private static final long serialVersionUID = 1L;

	public NameSyntaxException(String message) {
		super(message);
	}
}
