// Stand-in for the host's style types (see README).
package com.ibm.rcp.swt.swidgets;

public interface StyledElement {
	String getElementName();

	StyledElement getParentElement();
}
