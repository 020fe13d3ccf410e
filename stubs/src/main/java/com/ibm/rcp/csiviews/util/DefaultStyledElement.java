// Stand-in for the host's style helpers (see README).
package com.ibm.rcp.csiviews.util;

import org.eclipse.swt.widgets.Widget;

public class DefaultStyledElement {
	public static String getElementClassFromWidget(Widget widget) {
		return com.ibm.workplace.ui.widgets.skins.DefaultStyledElement.getElementClassFromWidget(widget);
	}

	public static String getElementIdFromWidget(Widget widget) {
		return com.ibm.workplace.ui.widgets.skins.DefaultStyledElement.getElementIdFromWidget(widget);
	}
}
