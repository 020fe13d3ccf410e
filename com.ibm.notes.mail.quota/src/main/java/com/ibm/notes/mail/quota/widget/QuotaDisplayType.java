/*
 * Three ways quota can be shown; each constant carries its own name as a string.
 */
package com.ibm.notes.mail.quota.widget;

public enum QuotaDisplayType {
	
	NONE( "NONE" ), //$NON-NLS-1$
	DISPLAY_BUTTON( "DISPLAY_BUTTON" ), //$NON-NLS-1$
	DISPLAY_THERMOMETER( "DISPLAY_THERMOMETER" ); //$NON-NLS-1$
	
	private String _name;
	
	QuotaDisplayType( String name ) {
		this._name = name;
	}
	
	public String getName() {
	
		return _name;
	}

}
