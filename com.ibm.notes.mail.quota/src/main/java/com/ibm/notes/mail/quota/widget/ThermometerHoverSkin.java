/*
 * Acts as a composite that takes part in styling: on creation it registers with the StyleService
 * stored in the display's data, if there is one. getStyledElements describes a root element named
 * quota with eleven children, and the style service answers through setStyles. setStyles stores
 * the font, foreground, background or border color that each child needs in fields, and the
 * drawing code reads them back through the getters. Any field stays null until a style map for its
 * element arrives or a setter fills it.
 */
package com.ibm.notes.mail.quota.widget;

import com.ibm.rcp.swt.swidgets.StyleService;
import com.ibm.rcp.swt.swidgets.StyledElement;
import com.ibm.rcp.swt.swidgets.StyledWidget;
import com.ibm.workplace.ui.widgets.skins.DefaultStyledElement;
import com.ibm.workplace.ui.widgets.skins.StyledSkin;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;

public class ThermometerHoverSkin extends Composite implements StyledWidget, StyledSkin {
	
	/**
	 * These names are used both to build the elements in getStyledElements and to route incoming
	 * maps in setStyles, so changing one string changes which field gets that element's styles.
	 */
	public static final String QUOTA = "quota"; //$NON-NLS-1$
	public static final String QUOTA_TITLE_SECTION = "titlesection"; //$NON-NLS-1$
	public static final String QUOTA_BOTTOM_SECTION = "bottomsection"; //$NON-NLS-1$
	public static final String QUOTA_TEXT = "quotatext"; //$NON-NLS-1$
	public static final String USED_MB = "usedmb"; //$NON-NLS-1$
	public static final String OF_MB = "ofmb"; //$NON-NLS-1$
	public static final String WARNING_EXCEEDED = "warningexceeded"; //$NON-NLS-1$
	public static final String WARNING = "warningtext"; //$NON-NLS-1$
	public static final String EXCEEDED = "exceededtext"; //$NON-NLS-1$
	public static final String MAIL_SERVER_NAME = "mailservername"; //$NON-NLS-1$
	public static final String MAIL_SERVER = "mailserver"; //$NON-NLS-1$
	public static final String INSTRUCTIONS = "instructions"; //$NON-NLS-1$
	
	// css fonts and colors
	private Font _font_quotatext = null;
	/**
	 * Each pair is filled from the element of the same name. The warning and exceeded texts get
	 * separate colors but share one font, taken from warningexceeded.
	 */
	private Color _color_quotatext = null;
	private Font _font_usedmb = null;
	private Color _color_usedmb = null;
	private Font _font_ofmb = null;
	private Color _color_ofmb = null;
	private Font _font_warningexceeded = null;
	private Color _color_warning = null;
	private Color _color_exceeded = null;
	private Font _font_mailservername = null;
	private Color _color_mailservername = null;
	private Color _color_mailserver = null;
	private Font _font_instructions = null;	
	private Color _color_instructions = null;
	/**
	 * Background colors of the title and bottom sections. The separator and bottom line colors
	 * below come from each section's bottom border color instead.
	 */
	private Color _bgcolor_quotatitlesection = null;
	private Color _bgcolor_quotabottomsection = null;
	private Color _color_separator = null;
	private Color _color_bottom_line = null;

	/**
	 * Written only by setNative and read only through isNative within this class.
	 */
	public boolean _isNative = false;

	/**
	 * If no StyleService is stored under its class name in the display data, the widget is never
	 * styled. Every font and color then stays null unless the setters supply one.
	 */
	public ThermometerHoverSkin( Composite parent, int style ) {		
		super( parent, style );
		
		// Register this object with the style service
		StyleService service = (StyleService) getDisplay().getData(StyleService.class.getName());
		if (service != null) {
			service.style(this, false, true);
		}
	}
		
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Builds a new array of twelve elements on each call. The root quota has no pathname, and the
	 * other eleven take quota as their first argument. Each child uses the widget's class tag as
	 * its pathname, normal as its default variation and the widget id as its selected variation.
	 */
	public StyledElement[] getStyledElements() {
		// Both tags are read from this widget, so every element shares the same class and selected
		// variation.
		String classTag = DefaultStyledElement.getElementClassFromWidget(this);
		String selectedTag = DefaultStyledElement.getElementIdFromWidget(this);
		
		// Style parent and child widgets
		DefaultStyledElement quota = new DefaultStyledElement(
				QUOTA, // element name
				null, // parent element
				null, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget

		// setStyles ignores any element whose parent is not named quota, so only elements built
		// like this one have their styles stored.
		DefaultStyledElement quotaTitleSectionRow = new DefaultStyledElement(
				quota,
				QUOTA_TITLE_SECTION, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget

		DefaultStyledElement quotaBottomSectionRow = new DefaultStyledElement(
				quota,
				QUOTA_BOTTOM_SECTION, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget

		DefaultStyledElement quotaText = new DefaultStyledElement(
				quota,
				QUOTA_TEXT, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget
		
		DefaultStyledElement usedmb = new DefaultStyledElement(
				quota,
				USED_MB, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget
		
		DefaultStyledElement ofmb = new DefaultStyledElement(
				quota,
				OF_MB, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget
		
		DefaultStyledElement warningexceeded = new DefaultStyledElement(
				quota,
				WARNING_EXCEEDED, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget
		
		DefaultStyledElement exceeded = new DefaultStyledElement(
				quota,
				EXCEEDED, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget

		DefaultStyledElement warning = new DefaultStyledElement(
				quota,
				WARNING, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget
		
		DefaultStyledElement mailservername = new DefaultStyledElement(
				quota,
				MAIL_SERVER_NAME, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget	
		
		DefaultStyledElement mailserver = new DefaultStyledElement(
				quota,
				MAIL_SERVER, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget
		
		DefaultStyledElement instructions = new DefaultStyledElement(
				quota,
				INSTRUCTIONS, // element name
				null, // parent element
				classTag, // pathname
				"normal", // default variation //$NON-NLS-1$
				selectedTag, // selected variation
				this, // native widget
				this); // styledwidget	

		// All twelve elements are returned here, the root and the eleven children listed above.
		StyledElement[] elements = new StyledElement[] {
				quota, 
				quotaTitleSectionRow, 
				quotaBottomSectionRow, 
				quotaText,
				usedmb,
				ofmb,
				warningexceeded,
				exceeded,
				warning,
				mailservername,
				mailserver,
				instructions
				};
		
		return elements;
	}
	
	/**
	 * Only sets the flag; nothing in this class changes how it styles or stores values because of
	 * it.
	 */
	public void setNative(boolean isNative)
	{
		_isNative = isNative;
	}
	
	public boolean isNative()
	{
		return _isNative;
	}
	
	
	/**
	 * A null map is ignored. The map values read here must be Font or Color instances or null,
	 * otherwise the casts throw ClassCastException. Each call overwrites the fields for its
	 * element, even with null when a property is absent. For example, a usedmb map holding a font,
	 * a color and a background sets _font_usedmb and _color_usedmb and drops the background.
	 */
	public void setStyles(StyledElement element, Map styleMap) {
		if (styleMap != null) {
			Font font = (Font) styleMap.get("FONT_PROPERTY"); //$NON-NLS-1$
			Color bg = (Color) styleMap.get("BACKGROUND_COLOR_PROPERTY"); //$NON-NLS-1$
			Color fg = (Color) styleMap.get("COLOR_PROPERTY"); //$NON-NLS-1$
			
			// The root element and any element outside the quota tree fall through here without
			// changing any field.
			if (element.getParentElement() != null
					&& element.getParentElement().getElementName()
							.equals(QUOTA)) {
				// Names are compared in order and the first match wins. An element whose name is
				// null or unknown changes nothing.
				if (element.getElementName() != null
						&& element.getElementName().equals(QUOTA_TEXT)) {
					_font_quotatext = font;
					_color_quotatext = fg;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(QUOTA_TITLE_SECTION)) {
					// The title section keeps only its background and bottom border color; its
					// font and foreground are dropped.
					_bgcolor_quotatitlesection = bg; 
					_color_separator = (Color) styleMap.get("BOTTOM_BORDER_COLOR_PROPERTY"); //$NON-NLS-1$
					
				} else if (element.getElementName() != null
						&& element.getElementName().equals(QUOTA_BOTTOM_SECTION)) {
					_bgcolor_quotabottomsection = bg;
					_color_bottom_line = (Color) styleMap.get("BOTTOM_BORDER_COLOR_PROPERTY"); //$NON-NLS-1$
				} else if (element.getElementName() != null
						&& element.getElementName().equals(USED_MB)) {
					_font_usedmb = font;
					_color_usedmb = fg;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(OF_MB)) {
					_font_ofmb = font;
					_color_ofmb = fg;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(WARNING_EXCEEDED)) {
					// Only the font is kept for warningexceeded; the colors for these texts come
					// from the warning and exceeded elements.
					_font_warningexceeded = font;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(WARNING)) {
					_color_warning = fg;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(EXCEEDED)) {
					_color_exceeded = fg;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(MAIL_SERVER_NAME)) {
					_font_mailservername = font;
					_color_mailservername = fg;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(MAIL_SERVER)) {
					// Only the foreground is kept for mailserver, while mailservername keeps both
					// its font and its color.
					_color_mailserver = fg;
				} else if (element.getElementName() != null
						&& element.getElementName().equals(INSTRUCTIONS)) {
					_font_instructions = font;
					_color_instructions = fg;
				} 
			}				
		}
	}

	/**
	 * Fonts have getters but no setters, so they can change only through setStyles.
	 */
	public Font get_font_instructions() {
		return _font_instructions;
	}

	public Font get_font_mailservername() {
		return _font_mailservername;
	}

	public Font get_font_ofmb() {
		return _font_ofmb;
	}

	public Font get_font_quotatext() {
		return _font_quotatext;
	}

	public Font get_font_usedmb() {
		return _font_usedmb;
	}
	
	public Font get_font_warningexceeded() {
		return _font_warningexceeded;
	}
	
	/**
	 * The color setters override what the style service supplied, but a later setStyles call for
	 * the same element replaces the value again.
	 */
	public Color get_color_quotatext() {
		return _color_quotatext;
	}

	public void set_color_quotatext(Color _color_quotatext) {
		this._color_quotatext = _color_quotatext;
	}

	public Color get_color_usedmb() {
		return _color_usedmb;
	}

	public void set_color_usedmb(Color _color_usedmb) {
		this._color_usedmb = _color_usedmb;
	}

	public Color get_color_ofmb() {
		return _color_ofmb;
	}

	public void set_color_ofmb(Color _color_ofmb) {
		this._color_ofmb = _color_ofmb;
	}

	public Color get_color_mailservername() {
		return _color_mailservername;
	}

	public void set_color_mailservername(Color _color_mailservername) {
		this._color_mailservername = _color_mailservername;
	}

	public Color get_color_instructions() {
		return _color_instructions;
	}

	public void set_color_instructions(Color _color_instructions) {
		this._color_instructions = _color_instructions;
	}

	public Color get_bgcolor_quotatitlesection() {
		return _bgcolor_quotatitlesection;
	}

	public void set_bgcolor_quotatitlesection(Color _bgcolor_quotatitlesection) {
		this._bgcolor_quotatitlesection = _bgcolor_quotatitlesection;
	}

	public Color get_bgcolor_quotabottomsection() {
		return _bgcolor_quotabottomsection;
	}

	public void set_bgcolor_quotabottomsection(Color _bgcolor_quotabottomsection) {
		this._bgcolor_quotabottomsection = _bgcolor_quotabottomsection;
	}

	/**
	 * Filled from the title section's bottom border color, not from an element of its own.
	 */
	public Color get_color_separator() {
		return _color_separator;
	}

	public void set_color_separator(Color _color_separator) {
		this._color_separator = _color_separator;
	}

	public Color get_color_warning() {
		return _color_warning;
	}

	public void set_color_warning(Color _color_warning) {
		this._color_warning = _color_warning;
	}

	public Color get_color_exceeded() {
		return _color_exceeded;
	}

	public void set_color_exceeded(Color _color_exceeded) {
		this._color_exceeded = _color_exceeded;
	}

	public Color get_color_mailserver() {
		return _color_mailserver;
	}

	public void set_color_mailserver(Color _color_mailserver) {
		this._color_mailserver = _color_mailserver;
	}

	/**
	 * Filled from the bottom section's bottom border color.
	 */
	public Color get_color_bottom_line() {
		return _color_bottom_line;
	}

	public void set_color_bottom_line(Color _color_bottom_line) {
		this._color_bottom_line = _color_bottom_line;
	}
}
