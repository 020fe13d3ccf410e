// Stand-in for the host's style types (see README): a named element, child of its parent element.
package com.ibm.workplace.ui.widgets.skins;

import com.ibm.rcp.swt.swidgets.StyledElement;
import com.ibm.rcp.swt.swidgets.StyledWidget;

import org.eclipse.swt.widgets.Widget;

public class DefaultStyledElement implements StyledElement {
	private final StyledElement _parent;
	private final String _name;

	public DefaultStyledElement(String name, String parentName, String pathName, String defaultVariation,
			String selectedVariation, Widget widget, StyledWidget styledWidget) {
		this(null, name, parentName, pathName, defaultVariation, selectedVariation, widget, styledWidget);
	}

	public DefaultStyledElement(StyledElement parent, String name, String parentName, String pathName,
			String defaultVariation, String selectedVariation, Widget widget, StyledWidget styledWidget) {
		_parent = parent;
		_name = name;
	}

	public String getElementName() {
		return _name;
	}

	public StyledElement getParentElement() {
		return _parent;
	}

	public static String getElementClassFromWidget(Widget widget) {
		return (String) widget.getData("class");
	}

	public static String getElementIdFromWidget(Widget widget) {
		return (String) widget.getData("id");
	}
}
