// Stand-in for the host's style types (see README).
package com.ibm.rcp.swt.swidgets;

import java.util.Map;

public interface StyledWidget {
	StyledElement[] getStyledElements();

	/** styles maps COLOR_PROPERTY, BACKGROUND_COLOR_PROPERTY, ..._BORDER_COLOR_PROPERTY to Colors, FONT_PROPERTY to a Font. */
	void setStyles(StyledElement element, Map styles);

	void setNative(boolean isNative);
}
