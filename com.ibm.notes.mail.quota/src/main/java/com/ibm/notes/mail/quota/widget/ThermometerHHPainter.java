/*
 * Draws a mail quota hover: a title, the used and limit amounts in megabytes, a separate copy of
 * the thermometer, a warning or exceeded label beside it, the mail server name and, once usage
 * reaches the warning threshold, instruction text whose URLs can be clicked. setTipEntry resets
 * the stored height to -1, and computeSize then runs a full paint into an off-screen image to
 * learn the width (from resetHoverWidth) and the height (from the final yOffset). A later paint
 * uses that height for the background fills and the border. The instruction TextLayout, its top y
 * and the URL start/end pairs stay in fields so the mouse listeners hooked through setTipCanvas
 * can hit-test links after painting. Colors are created lazily and released at the end of each
 * paint, and the hover thermometer lives until handleMouseExit.
 */
package com.ibm.notes.mail.quota.widget;

import com.ibm.csi.types.QuotaMethod;
import com.ibm.notes.mail.quota.QuotaPlugin;
import com.ibm.notes.mail.quota.services.QuotaPolicy;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;
import com.ibm.workplace.ui.widgets.hoverhandler.HoverHandlerPaintListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Paints the thermometer widget if the user decides to show the Quota status for mail when hovering over the thermometer widget
 */
public class ThermometerHHPainter implements HoverHandlerPaintListener {

	/**
	 * Subtracted from the hover width to get each text layout's wrap width, and added back in
	 * resetHoverWidth when the width is derived from the warning label.
	 */
	private static final int TEXT_LAYOUT_MARGIN = 20;
	/**
	 * Extra width added in dialog mode, and only after a warning or exceeded label has set the
	 * width.
	 */
	private static final int TEXT_LAYOUT_RIGHT_MARGIN = 5;
	private static final String NEWLINE = "\n"; //$NON-NLS-1$
	private static final String SPACE = " "; //$NON-NLS-1$
	/**
	 * Matches http, https, ftp, notes or file followed by :// and the run of non-whitespace after
	 * it; paintControl compiles it case-insensitively, so the scheme can be in any case.
	 */
	private static final String URL_PATTERN = "\\b((http|https|ftp|notes|file)://\\S+)"; //$NON-NLS-1$

	// number of kilobytes in a megabyte
	private static final float KILOBYTES_PER_MEGABYTE = 1024;

	// space around the hover tip
	private static final int ELBOW_ROOM = 20;

	/**
	 * This is the width in pixels of the hover that shows the thermometer widget.
	 */
	private static final int HOVER_THERMOMETER_WIDTH = 116;

	// upper gradient region
	private static final int TOP_COLOR_REGION_SIZE = 12;

	// overlap region for rounded corners
	private static final int OVERLAP_REGION = 4;

	// lower gradient size
	private static final int LOWER_GRADIENT_SIZE = 8;

	/**
	 * Starting value of yOffset for each paint; BOTTOM_MARGIN is added at the very end, so both
	 * count toward the height computeSize reports.
	 */
	private static final int TOP_MARGIN = 0;
	private static final int BOTTOM_MARGIN = 10;

	/**
	 * x of each text block and of the hover thermometer; also reused as the vertical gap above the
	 * gradient band, and subtracted in getLinkAtPoint to map mouse x into layout coordinates.
	 */
	private static final int LEFT_MARGIN = 10;

	/**
	 * The default width is this many average characters of the GC font plus TEXT_LAYOUT_MARGIN;
	 * see resetHoverWidth.
	 */
	private static final int DEFAULT_WIDTH_SCALING_FACTOR = 40;

	// rounded corner values
	private static final int ARC_VALUE = 10;

	/**
	 * Both are zero, so they add nothing to the coordinates and heights they appear in.
	 */
	private static final int LEFT_INDENT = 0;
	private static final int TOP_INDENT = 0;

	/**
	 * Separator lines start one pixel in from the left edge and end one pixel past the hover
	 * width.
	 */
	private static final int PREFERRED_BORDER_WIDTH = 1;

	/* COLORS for highlighted mailquota stuff. */
	private static final RGB _coloredLineRGB = new RGB(173, 182, 211);
	/**
	 * RGB values behind the lazily created Color fields below; each getter builds its Color from
	 * one of these.
	 */
	private static final RGB _quotaForegroundRGB = new RGB(57, 87, 122);
	private static final RGB _bottomColoredLineRGB = new RGB(173, 182, 211);
	private static final RGB _exceededColoredRGB = new RGB(221, 4, 4);
	private static final RGB _warningColoredRGB = new RGB(255, 135, 6);
	private static final RGB _amountUsedColorRGB = new RGB(57, 87, 122);
	private static final RGB _serverNameColorRGB = new RGB(57, 87, 122);
	private static final RGB _serverColorRGB = new RGB(146, 146, 146);
	private static final RGB _borderColorRGB = new RGB(128, 145, 165);
	private static final RGB _firstSectionBackgroundRGB = new RGB(230, 233, 241);
	private static final RGB _secondSectionBackgroundRGB = new RGB(220, 226, 236);
	private static final RGB _bottomSectionGradientRGB = new RGB(233, 236, 243);

	/**
	 * Upper bound on the one-pixel widening steps in resetHoverWidth, so the label area can gain
	 * at most 100 pixels.
	 */
	private static final int MAX_WIDTH_ADJUSTMENT = 100;
	/**
	 * The dialog title extent is multiplied by this and rounded to give a minimum hover width; a
	 * 200 pixel title gives 292.
	 */
	private static final double WIDTH_INCREASE_SCALER = 1.46;

	/**
	 * Vertical nudge used for the separator lines, for raising the warning label above the
	 * thermometer top, and in the advance past the thermometer.
	 */
	private static final int VERTICAL_ALIGNMENT_OFFSET = 5;

	/**
	 * Refreshed from the display at the start of each paint; when true, usingNotesTheme is false
	 * and the system font and default colors are used.
	 */
	boolean _highContrast = false;

	/* Highlight Colors for Lotus Notes */
	private Color _coloredLineColor = null;
	/**
	 * Each of these is null until its getter creates it, and disposeColors disposes it and resets
	 * it to null at the end of every paint.
	 */
	private Color _quotaForegroundColor = null;
	private Color _bottomColoredLineColor = null;
	private Color _exceededColor = null;
	private Color _warningColored = null;
	private Color _amountUsedColor = null;
	private Color _serverNameColor = null;
	private Color _serverColor = null;
	private Color _borderColor = null;
	private Color _firstSectionBackgroundColor = null;
	private Color _secondSectionBackgroundColor = null;
	private Color _bottomSectionGradientColor = null;

	/**
	 * _passedInThermometer is the widget the hover belongs to; _thermometer is a separate copy
	 * created on the tip canvas to be drawn inside the hover, and it is disposed on mouse exit.
	 */
	private Thermometer _passedInThermometer;
	private Thermometer _thermometer;
	/**
	 * Set by setTipEntry; paintControl casts it to Thermometer to reach the tip canvas.
	 */
	private Widget _tipWidget;
	/**
	 * Canvas that receives the link mouse listeners; set through setTipCanvas.
	 */
	private Canvas _tipCanvas;
	/**
	 * The canvas whose accessible already has this painter's name listener.
	 */
	private Canvas _accessibleCanvas = null;
	/**
	 * Holds -1 after setTipEntry until computeSize stores the measured height; the fills and the
	 * border that need the full height run only when it is positive.
	 */
	private int _currentHeight;

	private Listener _SWTSettingsChangeListener = null;

	/**
	 * Each listener is created once on first request and then reused, so removeActionListeners
	 * removes the same instances that were added.
	 */
	private MouseMoveListener _mouseMoveListener = null;
	private MouseListener _mouseListener = null;

	/**
	 * Consulted for refresh-on-hover (skipped when null) and for custom warning text.
	 */
	private QuotaPolicy _policy = null;

	/**
	 * In dialog mode a paint skips the usage refresh and the border, and the width gets a right
	 * margin and the dialog title minimum.
	 */
	private boolean _launchedInDialog = false;
	/**
	 * Running y position that each drawn section advances; after a paint it holds the total
	 * content height.
	 */
	private int yOffset = 0;

	private ThermometerHoverSkin _hoverSkin = null;
	/**
	 * Orientation taken from the thermometer's style and applied to every TextLayout.
	 */
	private int _style = SWT.NONE;

	/**
	 * Holds -1 until resetHoverWidth runs at the start of a paint.
	 */
	private int _computedHoverWidth = -1;

	/**
	 * Unlike the temporary layouts, the instruction layout is kept across paints because
	 * getLinkAtPoint hit-tests against it; _textBeginY is its top y.
	 */
	private TextLayout _textLayout = null;
	private int _textBeginY = 0;

	/**
	 * Flat list of Integer pairs: the start offset, then the exclusive end offset, of each URL
	 * match in the instruction text.
	 */
	private ArrayList _urlSegments = new ArrayList();

	public ThermometerHHPainter(Composite parent, Thermometer thermometer, QuotaPolicy policy, ThermometerHoverSkin passedInSkin) {
		super();
		this._passedInThermometer = thermometer;
		this._policy = policy;

		this._hoverSkin = passedInSkin;

		this._style = thermometer.getStyle();

		// A display-wide Settings listener redraws the thermometer's parent when system settings
		// such as colors change; the dispose listener below removes it, so the display no longer
		// holds it once the thermometer is gone.
		Display display = Display.getDefault();
		if ((display != null) && (_SWTSettingsChangeListener == null)) {
			_SWTSettingsChangeListener = new Listener() {
				public void handleEvent(Event event) {
					switch (event.type) {
					case SWT.Settings:
						// repaint on color settings changed.
						_passedInThermometer.getParent().redraw();
						break;
					default:
						break;
					}
				}
			};
			display.addListener(SWT.Settings, _SWTSettingsChangeListener);
		}

		// Add Dispose Listener
		thermometer.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if ((_SWTSettingsChangeListener != null) && (Display.getDefault() != null)) {
					Display.getDefault().removeListener(SWT.Settings, _SWTSettingsChangeListener);
					_SWTSettingsChangeListener = null;
				}
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.workplace.ui.widgets.hoverhandler.HoverHandlerPaintListener#computeSize(org.eclipse.swt.widgets.Widget, int, org.eclipse.swt.graphics.TextLayout, boolean)
	 */
	public Point computeSize(Widget widget, int wHint, TextLayout textLayout, boolean changed) {

		// Measures by running the full paint into a scratch 220 by 440 pixel image; that paint
		// sets the width through resetHoverWidth and leaves the content height in yOffset.
		GC gc = new GC(_passedInThermometer.getDisplay());
		PaletteData pd = new PaletteData(0xff00, 0xff0000, 0xff000000);
		ImageData imageData = new ImageData(220, 440, 32, pd);
		imageData.type = SWT.IMAGE_BMP;
		Image image = new Image(null, imageData);
		GC hoverGC = new GC(image);
		this.paintControl(hoverGC, Display.getCurrent());

		// Read only after paintControl, so during this measuring pass _currentHeight is still -1
		// and the fills and border that depend on it are skipped.
		this._currentHeight = yOffset;

		// The width comes from resetHoverWidth during the paint above; wHint is not used.
		Point size = new Point(getHoverWidth(), _currentHeight);

		// dispose the image
		image.dispose();
		// dispose the graphic context
		hoverGC.dispose();
		gc.dispose();

		return size;

	}

	/**
	 * Returns the width of the current hover.
	 * 
	 * @return the width of the current hover
	 */
	private int getHoverWidth() {
		return this._computedHoverWidth;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.workplace.ui.widgets.hoverhandler.HoverHandlerPaintListener#getWidgetBounds(org.eclipse.swt.widgets.Widget)
	 */
	public Rectangle getWidgetBounds(Widget widget) {
		// Returns the bounds of the widget the hover belongs to, or an empty rectangle when none
		// was given.
		if (this._passedInThermometer != null) {
			return this._passedInThermometer.getBounds();
		} else {
			return new Rectangle(0, 0, 0, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.workplace.ui.widgets.hoverhandler.HoverHandlerPaintListener#handleMouseExit()
	 */
	public void handleMouseExit() {
		// Drops the hover copy so the next paint creates a fresh one from the current tip widget.
		if (_thermometer != null) {
			if (!_thermometer.isDisposed()) {
				_thermometer.dispose();
			}
			_thermometer = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.workplace.ui.widgets.hoverhandler.HoverHandlerPaintListener#needTipShellToShow()
	 */
	public boolean needTipShellToShow() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.workplace.ui.widgets.hoverhandler.HoverHandlerPaintListener#setTipEntry(org.eclipse.swt.widgets.Widget, org.eclipse.swt.graphics.Point)
	 */
	public Widget setTipEntry(Widget widget, Point location) {
		if (widget instanceof Thermometer) {
			_tipWidget = (Thermometer) widget;
		} else {
			_tipWidget = widget;
		}

		// Resetting the height turns the next paint into a measuring pass; computeSize then stores
		// the real height.
		_currentHeight = -1;

		return _tipWidget;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.workplace.ui.widgets.hoverhandler.HoverHandlerPaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
	 */
	public void paintControl(PaintEvent e) {

		// The accessible name reads the passed-in thermometer's text; when that one is disposed
		// the result is left unchanged. The listener is added once for each canvas.
		if ((e.getSource() instanceof Canvas) && (e.getSource() != _accessibleCanvas)) {
			Canvas anchorCanvas = (Canvas) e.getSource();
			_accessibleCanvas = anchorCanvas;
			anchorCanvas.getAccessible().addAccessibleListener(new AccessibleAdapter() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see org.eclipse.swt.accessibility.AccessibleAdapter#getName(org.eclipse.swt.accessibility.AccessibleEvent)
				 */
				public void getName(AccessibleEvent e) {
					if ((_passedInThermometer != null) && !_passedInThermometer.isDisposed()) {
						e.result = _passedInThermometer.getAccessibleText();
					}
				}

			});
		}

		// Drawing is delegated to the GC overload that computeSize also uses.
		paintControl(e.gc, e.display);

	}

	public void paintControl(GC gc, Display display) {
		TextLayout textLayout = null;
		TextStyle textStyle = null;
		Rectangle rectangle = null;
		Font font = null;
		String displayText = null;

		// Each paint starts at the top margin; each section below adds its height, so the final
		// value is the content height.
		yOffset = TOP_MARGIN;
		rectangle = null;
		font = null;
		int startIndex = 0;
		int endIndex = 0;

		// check the high contrast setting
		setHighContrast(Display.getCurrent().getHighContrast());

		// Force update on hover
		if (!isLaunchedInDialog() && (_policy != null) && _policy.isRefreshOnHover()) {
			_passedInThermometer.updateCurrentUsageSettingJob();
		}

		// create thermometer
		if (_thermometer == null) {
			// Requires setTipEntry to have stored a Thermometer. The copy is created on the hover
			// handler's tip canvas and set to 116 pixels wide.
			Thermometer selectedThermometer = (Thermometer) _tipWidget;
			_thermometer = new Thermometer(selectedThermometer.getQuotaDisplay().getContrib().getHoverHandler().getTipCanvas(), _passedInThermometer);
			_thermometer.setWidth(HOVER_THERMOMETER_WIDTH);
		}

		// Reset the hover width based on the row with the
		// Warning/Exceeded/Normal text
		resetHoverWidth(gc);

		if (gc != null) {

			// Save the current color
			Color colorBack = gc.getBackground();
			// Saved so they can be restored before other contributors draw.
			Color colorFore = gc.getForeground();

			// paint the background of the sections
			if (usingNotesTheme()) {
				// paint the background of the title section
				gc.setBackground(_hoverSkin.get_bgcolor_quotatitlesection() != null ? _hoverSkin.get_bgcolor_quotatitlesection() : getFirstSectionBackgroundColor());
			}
			// A rounded band from y 0 to 8, then a plain rectangle from y 4 to 12, covers its
			// lower rounded corners, so the title band is 12 pixels tall with only the top corners
			// rounded. Without the Notes theme these fills use the GC's current background.
			gc.fillRoundRectangle(LEFT_INDENT, TOP_INDENT, getHoverWidth() - LEFT_INDENT, LOWER_GRADIENT_SIZE, ARC_VALUE, ARC_VALUE);
			gc.fillRectangle(LEFT_INDENT, OVERLAP_REGION, getHoverWidth() - LEFT_INDENT, LOWER_GRADIENT_SIZE);

			if (usingNotesTheme()) {
				// paint the background of dark blue section
				gc.setBackground(_hoverSkin.get_bgcolor_quotabottomsection() != null ? _hoverSkin.get_bgcolor_quotabottomsection() : getSecondSectionBackgroundColor());
			}
			if (_currentHeight > 0) {
				// Body fill from y 12 downward; skipped on the measuring pass.
				gc.fillRectangle(LEFT_INDENT, TOP_COLOR_REGION_SIZE, getHoverWidth() - LEFT_INDENT + 1, _currentHeight - TOP_INDENT);
			}

			// display quota title
			textLayout = new TextLayout(Display.getCurrent());
			textLayout.setOrientation(_style);
			displayText = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quota"); //$NON-NLS-1$
			startIndex = 0;
			endIndex = displayText.length();
			rectangle = null;
			font = null;
			if (usingNotesTheme()) {
				font = _hoverSkin.get_font_quotatext();

				gc.setForeground(_hoverSkin.get_color_quotatext() != null ? _hoverSkin.get_color_quotatext() : getQuotaForegroundColor());

			} else {
				font = Display.getCurrent().getSystemFont();
			}
			textStyle = new TextStyle(font, null, null);
			textLayout.setText(displayText);
			textLayout.setStyle(textStyle, startIndex, endIndex);
			// The wrap width is the hover width less 20 pixels.
			textLayout.setWidth(getHoverWidth() - TEXT_LAYOUT_MARGIN);
			// The title is drawn at a fixed (LEFT_MARGIN, 8), while yOffset only counts its height
			// from the top margin.
			textLayout.draw(gc, LEFT_MARGIN, 8);

			rectangle = textLayout.getBounds();

			// TOP_INDENT is zero, so only the title height is added.
			yOffset += rectangle.height + TOP_INDENT;

			// Each temporary layout is disposed as soon as its height has been read; only
			// _textLayout survives the paint.
			if (textLayout != null) {
				if (!textLayout.isDisposed()) {
					textLayout.dispose();
				}
				textLayout = null;
			}

			// draw horizontal dark blue line / border between email quota
			// and thermometer
			gc.setForeground(_hoverSkin.get_color_separator() != null ? _hoverSkin.get_color_separator() : getColoredLineColor());
			// The rule sits at 5 + thermometer height + yOffset, and the white line one pixel
			// lower makes a two-tone separator; yOffset grows by one for each line.
			gc.drawLine(LEFT_INDENT + PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset, getHoverWidth() - LEFT_INDENT
					+ PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset);

			yOffset += 1;

			// draw horizontal white line / border
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			gc.drawLine(LEFT_INDENT + PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset, getHoverWidth() - LEFT_INDENT
					+ PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset);

			yOffset += 1;

			gc.setForeground(colorFore);

			// A 16 pixel gap before the usage line.
			yOffset += 16;

			// Draw Usage Text
			textLayout = new TextLayout(Display.getCurrent());
			textLayout.setOrientation(_style);
			// The first part is the used amount and its unit; endIndex records its length so the
			// used part and the limit part can get separate fonts.
			displayText = getFormattedUsageValue() + SPACE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.mb"); //$NON-NLS-1$
			startIndex = 0;
			endIndex = displayText.length();
			rectangle = null;
			font = null;
			Color usedColor = null;
			if (usingNotesTheme()) {
				font = _hoverSkin.get_font_usedmb();
				usedColor = _hoverSkin.get_color_usedmb() != null ? _hoverSkin.get_color_usedmb() : getAmountUsedColor();

			} else {
				font = Display.getCurrent().getSystemFont();
			}
			// With the Notes theme both parts share the used-amount color and differ only in font;
			// otherwise the color stays null and the layout's default color applies.
			textStyle = new TextStyle(font, usedColor, null);

			rectangle = null;
			font = null;
			TextStyle textStyle1 = null;
			if (usingNotesTheme()) {
				font = _hoverSkin.get_font_ofmb();

			} else {
				font = Display.getCurrent().getSystemFont();
			}
			textStyle1 = new TextStyle(font, usedColor, null);

			// draw text for usage / limit
			displayText += SPACE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.of") + SPACE + getFormattedLimitValue() + SPACE //$NON-NLS-1$
					+ QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.mb"); //$NON-NLS-1$
			textLayout.setText(displayText);
			textLayout.setStyle(textStyle, startIndex, endIndex);
			// SWT TextLayout style ranges include their end offset, so the first range also covers
			// the space after the unit, and the second starts at the first character of the "of"
			// word.
			textLayout.setStyle(textStyle1, endIndex + 1, displayText.length());
			textLayout.setWidth(getHoverWidth() - TEXT_LAYOUT_MARGIN);
			textLayout.draw(gc, LEFT_MARGIN, yOffset);

			rectangle = textLayout.getBounds();

			// An 8 pixel gap after the usage line.
			yOffset += rectangle.height + 8 + TOP_INDENT;

			if (textLayout != null) {
				if (!textLayout.isDisposed()) {
					textLayout.dispose();
				}
				textLayout = null;
			}

			textStyle = null;
			textStyle1 = null;

			// -- Draw thermometer --
			_thermometer.paintControl(gc, display, LEFT_MARGIN, TOP_INDENT + yOffset);

			// draw warning/Exceeded string
			textLayout = new TextLayout(Display.getCurrent());
			textLayout.setOrientation(_style);
			boolean needsExceeded = false;
			boolean needsWarning = false;
			// Exceeded applies when usage is at or over the limit, and warning applies from the
			// threshold up to the limit; for example, usage 950 with limit 1000 and threshold 900
			// gives warning. Below the threshold neither flag is set, so no label, bottom rules,
			// gradient or instructions are drawn. resetHoverWidth uses the same test.
			if (_thermometer.getCurrentUsage() >= _thermometer.getQuotaLimit()) {
				needsExceeded = true;
				displayText = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded"); //$NON-NLS-1$
				if (usingNotesTheme()) {
					usedColor = _hoverSkin.get_color_exceeded() != null ? _hoverSkin.get_color_exceeded() : getExceededColor();
				}
			} else if (_thermometer.getCurrentUsage() >= _thermometer.getWarningThreshold()) {
				needsWarning = true;
				displayText = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.warning"); //$NON-NLS-1$
				if (usingNotesTheme()) {
					usedColor = _hoverSkin.get_color_warning() != null ? _hoverSkin.get_color_warning() : getWarningColored();
				}
			}

			if (needsExceeded || needsWarning) {
				// get the font
				if (usingNotesTheme()) {
					font = _hoverSkin.get_font_warningexceeded();
				} else {
					font = Display.getCurrent().getSystemFont();
				}
				textStyle = new TextStyle(font, usedColor, null);
				textLayout.setText(displayText);
				textLayout.setStyle(textStyle, 0, displayText.length() - 1);
				// Outside dialog mode this wrap width equals the width resetHoverWidth widened
				// until the label fitted on one line, so the label sits on a single line to the
				// right of the thermometer, raised 5 pixels.
				textLayout.setWidth((getHoverWidth() - (_thermometer.getWidth() + LEFT_MARGIN) - TEXT_LAYOUT_MARGIN));
				textLayout.draw(gc, LEFT_MARGIN + _thermometer.getWidth() + LEFT_MARGIN, yOffset - VERTICAL_ALIGNMENT_OFFSET);
			}

			// advance past the thermometer
			yOffset += textLayout.getBounds().height + _thermometer.getHeight() - VERTICAL_ALIGNMENT_OFFSET;

			if (textLayout != null) {
				if (!textLayout.isDisposed()) {
					textLayout.dispose();
				}
				textLayout = null;
			}

			textStyle = null;
			textStyle1 = null;

			// draw mail server: Add in mail server name.
			textLayout = new TextLayout(Display.getCurrent());
			textLayout.setOrientation(_style);
			displayText = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.mailserver"); //$NON-NLS-1$
			startIndex = 0;
			endIndex = 0;
			usedColor = null;
			Color serverColor = null;
			if (usingNotesTheme()) {
				usedColor = _hoverSkin.get_color_mailservername() != null ? _hoverSkin.get_color_mailservername() : getServerNameColor();
				serverColor = _hoverSkin.get_color_mailserver() != null ? _hoverSkin.get_color_mailserver() : getServerColor();

			}
			rectangle = null;
			font = null;
			if (usingNotesTheme()) {
				font = _hoverSkin.get_font_mailservername();
			} else {
				font = Display.getCurrent().getSystemFont();
			}

			textStyle = new TextStyle(font, usedColor, null);
			textStyle1 = new TextStyle(font, serverColor, null);
			// startIndex is the label length, so the label gets the server-label color and the
			// space plus server name get the server-name color.
			startIndex = displayText.length();
			displayText += SPACE + getServerName();
			textLayout.setText(displayText); // concatenate serverName to
			// the string
			textLayout.setStyle(textStyle1, endIndex, startIndex - 1);
			textLayout.setStyle(textStyle, startIndex, displayText.length());
			textLayout.setWidth(getHoverWidth() - TEXT_LAYOUT_MARGIN);
			textLayout.draw(gc, LEFT_MARGIN, yOffset);

			// increment to height of the mail server text layout
			yOffset += textLayout.getBounds().height;

			if (textLayout != null) {
				if (!textLayout.isDisposed()) {
					textLayout.dispose();
				}
				textLayout = null;
			}

			textStyle = null;
			textStyle1 = null;

			if (needsWarning || needsExceeded) {
				// draw dark blue horizontal bottom border area
				gc.setForeground(_hoverSkin.get_color_bottom_line() != null ? _hoverSkin.get_color_bottom_line() : getBottomColoredLineColor());
				// The same two-tone rule as under the title, placed thermometer height plus 5
				// below the current yOffset; yOffset grows by 3 in total.
				gc.drawLine(LEFT_INDENT + PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset, getHoverWidth() - LEFT_INDENT
						+ PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset);

				yOffset += 1;

				// draw horizontal white line / border
				gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
				gc.drawLine(LEFT_INDENT + PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset, getHoverWidth() - LEFT_INDENT
						+ PREFERRED_BORDER_WIDTH, TOP_INDENT + VERTICAL_ALIGNMENT_OFFSET + _thermometer.getHeight() + yOffset);

				yOffset += 2;
			}

			// paint light blue gradient area
			if (needsWarning || needsExceeded) {
				if (usingNotesTheme()) {
					// paint the gradient band below the thermometer
					gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
					gc.setForeground(getBottomSectionGradientColor());
					// The gradient band starts 10 pixels below yOffset and is 8 pixels tall,
					// shading vertically from the section color to white; without the Notes theme
					// a plain fill in the GC's background is used instead.
					gc.fillGradientRectangle(LEFT_INDENT, yOffset + LEFT_MARGIN, getHoverWidth() - LEFT_INDENT, LOWER_GRADIENT_SIZE, true);
				} else {
					gc.fillRectangle(LEFT_INDENT, yOffset + LEFT_MARGIN, getHoverWidth() - LEFT_INDENT, LOWER_GRADIENT_SIZE);
				}

				if (usingNotesTheme()) {
					gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
				}

				if (_currentHeight > 0) {
					// White body fill below the gradient, drawn only when the height is known.
					gc.fillRectangle(LEFT_INDENT, yOffset + LEFT_MARGIN + LOWER_GRADIENT_SIZE, getHoverWidth() - LEFT_INDENT + 1, _currentHeight - TOP_INDENT - yOffset);

					// With _currentHeight 300 this is at y = 300 - 7 = 293, drawing a 10 pixel
					// rounded band at the bottom.
					gc.fillRoundRectangle(LEFT_INDENT, yOffset + LEFT_MARGIN + LOWER_GRADIENT_SIZE + (_currentHeight - TOP_INDENT - yOffset) - 25, getHoverWidth() - LEFT_INDENT + 1, 10,
							ARC_VALUE, ARC_VALUE);
				}
			}

			// Reset the color back to the previous values so not to affect the
			// rest of the contributors.
			gc.setBackground(colorBack);
			gc.setForeground(colorFore);

			// ADD URLs

			if (needsWarning || needsExceeded) {

				// A 16 pixel gap above the instruction text.
				yOffset += 16;

				if (_textLayout == null) {
					// Created once and reused across paints.
					_textLayout = new TextLayout(Display.getCurrent());
				}

				_textLayout.setOrientation(_style);
				// Recorded so getLinkAtPoint can map mouse y into this layout.
				_textBeginY = yOffset;

				if (needsExceeded || needsWarning) {
					// The policy's text replaces the built-in paragraphs when present. Otherwise
					// four resource paragraphs are joined by blank lines, and a fifth is added for
					// the FILE_SIZE quota method.
					String warningText = _policy.getQuotaWarningText();

					if (warningText != null) {
						displayText = warningText;
					} else {
						String temp = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded1"); //$NON-NLS-1$

						temp = temp + NEWLINE + NEWLINE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded2"); //$NON-NLS-1$

						temp = temp + NEWLINE + NEWLINE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded3"); //$NON-NLS-1$

						temp = temp + NEWLINE + NEWLINE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded4"); //$NON-NLS-1$

						if (_thermometer.getQuotaMethod() == QuotaMethod.FILE_SIZE) {
							temp = temp + NEWLINE + NEWLINE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded5"); //$NON-NLS-1$
						}

						displayText = temp;
					}
				}

				rectangle = null;
				font = null;
				if (usingNotesTheme()) {
					font = _hoverSkin.get_font_instructions();

				} else {
					font = Display.getCurrent().getSystemFont();
				}

				textStyle = new TextStyle(font, null, null);
				// Links use the active hyperlink color from JFace.
				TextStyle linkStyle = new TextStyle(font, JFaceColors.getActiveHyperlinkText(Display.getCurrent()), null);

				_textLayout.setText(displayText);
				_textLayout.setStyle(textStyle, 0, displayText.length() - 1);

				// Handle any urls
				Pattern pattern = Pattern.compile(URL_PATTERN, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(displayText);

				// Cleared before matching so offsets from an earlier paint's text cannot match the
				// new text.
				_urlSegments.clear();

				while (matcher.find()) {
					// Each match is styled, and its start and exclusive end are stored as one
					// pair.
					_textLayout.setStyle(linkStyle, matcher.start(), matcher.end());

					_urlSegments.add(new Integer(matcher.start()));
					_urlSegments.add(new Integer(matcher.end()));
				}

				_textLayout.setWidth((getHoverWidth() - TEXT_LAYOUT_MARGIN));
				_textLayout.draw(gc, LEFT_MARGIN, yOffset);
				// An 8 pixel gap after the instructions.
				yOffset += (_textLayout.getBounds().height + 8 + TOP_INDENT);
			}

			// Border
			if (!isLaunchedInDialog()) {
				// The border is drawn at one pixel width and the previous width is restored; it is
				// 2 pixels smaller than the hover so it stays inside it.
				gc.setForeground(getBorderColor());
				int width = gc.getLineWidth();
				gc.setLineWidth(1);
				if (_currentHeight > 0) {
					gc.drawRoundRectangle(LEFT_INDENT, TOP_INDENT, getHoverWidth() - 2, _currentHeight - 2, ARC_VALUE, ARC_VALUE);
				}
				gc.setLineWidth(width);
			}

			// Restore color
			gc.setForeground(colorFore);
			gc.setBackground(colorBack);

			// Counted in the height computeSize reads back; after this block every color fetched
			// during the paint is released.
			yOffset += BOTTOM_MARGIN;

		}

		// Dispose of any created colors
		disposeColors();

	}

	/**
	 * Notes theme colors and fonts are used only when high contrast is off and the skin is not
	 * native.
	 */
	private boolean usingNotesTheme() {
		if (!getHighContrast() && !_hoverSkin.isNative()) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the hover width before anything is drawn, using the same exceeded/warning test as
	 * paintControl; the default width stands unless a label needs more room.
	 */
	private void resetHoverWidth(GC gc) {
		boolean needsExceeded = false;
		boolean needsWarning = false;

		String warningExceededText = "";

		Font font = null;
		TextLayout textLayout = null;

		// With an average character width of 6 pixels the default is 20 + 40 * 6 = 260.
		int defaultTotalWidth = TEXT_LAYOUT_MARGIN + (DEFAULT_WIDTH_SCALING_FACTOR * gc.getFontMetrics().getAverageCharWidth());

		this._computedHoverWidth = defaultTotalWidth;

		if (_thermometer.getCurrentUsage() >= _thermometer.getQuotaLimit()) {
			needsExceeded = true;
			warningExceededText = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded"); //$NON-NLS-1$
		} else if (_thermometer.getCurrentUsage() >= _thermometer.getWarningThreshold()) {
			needsWarning = true;
			warningExceededText = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.warning"); //$NON-NLS-1$
		}

		if (needsExceeded || needsWarning) {
			// check if the hovers width needs to be updated
			int textLayoutWidth = defaultTotalWidth - (_thermometer.getWidth() + LEFT_MARGIN) - TEXT_LAYOUT_MARGIN;

			textLayout = new TextLayout(Display.getCurrent());
			textLayout.setOrientation(_style);

			if (usingNotesTheme()) {
				font = _hoverSkin.get_font_warningexceeded();
			} else {
				font = Display.getCurrent().getSystemFont();
			}

			TextStyle textStyle = new TextStyle(font, null, null);
			textLayout.setText(warningExceededText);
			textLayout.setStyle(textStyle, 0, warningExceededText.length() - 1);
			textLayout.setWidth(textLayoutWidth);

			int counter = 0;

			// Widens one pixel at a time until the label fits on one line, at most 100 times;
			// counter++ runs only while the line count exceeds one.
			while (textLayout.getLineCount() > 1 && counter++ < MAX_WIDTH_ADJUSTMENT) {
				textLayoutWidth++;
				textLayout.setWidth(textLayoutWidth);
			}

			// Adding back the thermometer and margins gives the same 260 when no widening was
			// needed, or 260 plus the pixels added.
			this._computedHoverWidth = (textLayoutWidth + _thermometer.getWidth() + LEFT_MARGIN + TEXT_LAYOUT_MARGIN);

			// If we are in a dialog, add in some extra space since the
			// check boxes overlap the Warning/Exceeded/Normal text.
			if (isLaunchedInDialog()) {
				this._computedHoverWidth += TEXT_LAYOUT_RIGHT_MARGIN;
			}

			if (textLayout != null) {
				if (!textLayout.isDisposed()) {
					textLayout.dispose();
				}

				textLayout = null;
			}
		}

		// NOTE: This must be done after the exceeded/ warning code
		// Off set for the model when we are launched in the dialog box
		if (_launchedInDialog) {

			// Runs after the label logic, so the dialog title can only raise the width: a 200
			// pixel title extent gives round(292.0) = 292, which is taken if it exceeds the width
			// so far.
			Point titleSize = gc.stringExtent(SPACE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.dialog")); //$NON-NLS-1$

			if (titleSize != null) {
				int titleWidth = (int) (Math.round(titleSize.x * WIDTH_INCREASE_SCALER));

				this._computedHoverWidth = Math.max(this._computedHoverWidth, titleWidth);

			}
		}
	}

	// Format limit String value
	private String getFormattedLimitValue() {
		// The quota limit is divided by 1024 and rounded to the nearest whole megabyte; 1536
		// becomes 1.5 and rounds to 2.
		return String.valueOf(Math.round(_thermometer.getQuotaLimit() / KILOBYTES_PER_MEGABYTE));
	}

	// Format usage String value
	private String getFormattedUsageValue() {
		// The same conversion applied to current usage.
		return String.valueOf(Math.round(_thermometer.getCurrentUsage() / KILOBYTES_PER_MEGABYTE));
	}

	/**
	 * Get server name
	 * 
	 * @return String serverName
	 */
	public String getServerName() {
		// Reads the hover copy, so paintControl must already have created _thermometer.
		return _thermometer.getServerName();
	}

	public boolean isLaunchedInDialog() {
		return _launchedInDialog;
	}

	public void setLaunchedInDialog(boolean launchedInDialog) {
		this._launchedInDialog = launchedInDialog;
	}

	/**
	 * Get the color of the colored line.
	 * 
	 * @return Color
	 */
	public Color getColoredLineColor() {
		// Each color getter builds its Color on the current display on first use after
		// disposeColors; since disposeColors runs at the end of every paint, a returned Color is
		// only valid until that paint ends.
		if (_coloredLineColor == null) {
			_coloredLineColor = new Color(Display.getCurrent(), _coloredLineRGB);
		}
		return _coloredLineColor;
	}

	/**
	 * Get the color of the quota foreground
	 * 
	 * @return Color
	 */
	public Color getQuotaForegroundColor() {
		if (_quotaForegroundColor == null) {
			_quotaForegroundColor = new Color(Display.getCurrent(), _quotaForegroundRGB);
		}
		return _quotaForegroundColor;
	}

	/**
	 * Get the color of the bottom colored line
	 * 
	 * @return Color
	 */
	public Color getBottomColoredLineColor() {
		if (_bottomColoredLineColor == null) {
			_bottomColoredLineColor = new Color(Display.getCurrent(), _bottomColoredLineRGB);
		}
		return _bottomColoredLineColor;
	}

	/**
	 * Get the exceeded color
	 * 
	 * @return Color
	 */
	public Color getExceededColor() {
		if (_exceededColor == null) {
			_exceededColor = new Color(Display.getCurrent(), _exceededColoredRGB);
		}
		return _exceededColor;
	}

	/**
	 * Get the warning colored
	 * 
	 * @return Color
	 */
	public Color getWarningColored() {
		if (_warningColored == null) {
			_warningColored = new Color(Display.getCurrent(), _warningColoredRGB);
		}
		return _warningColored;
	}

	/**
	 * Get the color of the amount used texts color
	 * 
	 * @return Color
	 */
	public Color getAmountUsedColor() {
		if (_amountUsedColor == null) {
			_amountUsedColor = new Color(Display.getCurrent(), _amountUsedColorRGB);
		}
		return _amountUsedColor;
	}

	/**
	 * Get the mail server name's color
	 * 
	 * @return Color
	 */
	public Color getServerNameColor() {
		if (_serverNameColor == null) {
			_serverNameColor = new Color(Display.getCurrent(), _serverNameColorRGB);
		}
		return _serverNameColor;
	}

	/**
	 * Get the mail server label's color
	 * 
	 * @return Color
	 */
	public Color getServerColor() {
		if (_serverColor == null) {
			_serverColor = new Color(Display.getCurrent(), _serverColorRGB);
		}
		return _serverColor;
	}

	/**
	 * Get the border color
	 * 
	 * @return Color
	 */
	public Color getBorderColor() {
		if (_borderColor == null) {
			_borderColor = new Color(Display.getCurrent(), _borderColorRGB);
		}
		return _borderColor;
	}

	/**
	 * Get the color of the first section's background
	 * 
	 * @return Color
	 */
	public Color getFirstSectionBackgroundColor() {
		if (_firstSectionBackgroundColor == null) {
			_firstSectionBackgroundColor = new Color(Display.getCurrent(), _firstSectionBackgroundRGB);
		}
		return _firstSectionBackgroundColor;
	}

	/**
	 * Get the color of the second section's background
	 * 
	 * @return Color
	 */
	public Color getSecondSectionBackgroundColor() {
		if (_secondSectionBackgroundColor == null) {
			_secondSectionBackgroundColor = new Color(Display.getCurrent(), _secondSectionBackgroundRGB);
		}
		return _secondSectionBackgroundColor;
	}

	/**
	 * Get the colors of the gradient of the bottom section
	 * 
	 * @return Color
	 */
	public Color getBottomSectionGradientColor() {
		if (_bottomSectionGradientColor == null) {
			_bottomSectionGradientColor = new Color(Display.getCurrent(), _bottomSectionGradientRGB);
		}
		return _bottomSectionGradientColor;
	}

	/**
	 * Dispose of any colors, fonts etc
	 */
	public void dispose() {
		// Releases the colors, the kept instruction layout and the canvas mouse listeners; the
		// settings listener is removed separately when the thermometer is disposed.
		disposeColors();

		if ((_textLayout != null) && !_textLayout.isDisposed()) {
			_textLayout.dispose();
		}

		removeActionListeners();
	}

	private void disposeColors() {
		if (_coloredLineColor != null) {
			_coloredLineColor.dispose();
			_coloredLineColor = null;
		}

		if (_quotaForegroundColor != null) {
			_quotaForegroundColor.dispose();
			_quotaForegroundColor = null;
		}

		if (_bottomColoredLineColor != null) {
			_bottomColoredLineColor.dispose();
			_bottomColoredLineColor = null;
		}

		if (_exceededColor != null) {
			_exceededColor.dispose();
			_exceededColor = null;
		}

		if (_warningColored != null) {
			_warningColored.dispose();
			_warningColored = null;
		}

		if (_amountUsedColor != null) {
			_amountUsedColor.dispose();
			_amountUsedColor = null;
		}

		if (_serverNameColor != null) {
			_serverNameColor.dispose();
			_serverNameColor = null;
		}

		if (_serverColor != null) {
			_serverColor.dispose();
			_serverColor = null;
		}

		if (_borderColor != null) {
			_borderColor.dispose();
			_borderColor = null;
		}

		if (_firstSectionBackgroundColor != null) {
			_firstSectionBackgroundColor.dispose();
			_firstSectionBackgroundColor = null;
		}

		if (_secondSectionBackgroundColor != null) {
			_secondSectionBackgroundColor.dispose();
			_secondSectionBackgroundColor = null;
		}

		if (_bottomSectionGradientColor != null) {
			_bottomSectionGradientColor.dispose();
			_bottomSectionGradientColor = null;
		}
	}

	/**
	 * @return the _thermometer
	 */
	public Thermometer getThermometer() {
		return _thermometer;
	}

	public boolean getHighContrast() {
		return _highContrast;
	}

	public void setHighContrast(boolean highContrast) {
		this._highContrast = highContrast;
	}

	public void setTipCanvas(Canvas tipCanvas) {
		// Detaches the listeners from the previous canvas before attaching the same listener
		// instances to the new one.
		if (_tipCanvas != null) {
			removeActionListeners();
		}
		this._tipCanvas = tipCanvas;

		hookActionListeners();
	}

	public void hookActionListeners() {
		if (_tipCanvas != null) {
			// The listeners come from lazy getters, so hooking twice on one canvas adds the same
			// instances twice.
			_tipCanvas.addMouseMoveListener(getMouseMoveListener());
			_tipCanvas.addMouseListener(getMouseListener());
		}
	}

	public void removeActionListeners() {
		// Only listeners already created are removed; the canvas reference is kept.
		if ((_tipCanvas != null) && (_mouseMoveListener != null)) {
			_tipCanvas.removeMouseMoveListener(_mouseMoveListener);
		}

		if ((_tipCanvas != null) && (_mouseListener != null)) {
			_tipCanvas.removeMouseListener(_mouseListener);
		}
	}

	protected MouseMoveListener getMouseMoveListener() {
		if (_mouseMoveListener == null) {
			_mouseMoveListener = new MouseMoveListener() {

				public void mouseMove(MouseEvent e) {

					// Shows the hand cursor over a link and the shell's cursor elsewhere; each
					// check avoids resetting a cursor that has not changed.
					String link = getLinkAtPoint(e.x, e.y);
					if (link != null) {

						if (_tipCanvas.getCursor() != Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND)) {
							_tipCanvas.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
						}

					} else {
						if (_tipCanvas.getCursor() != _tipCanvas.getShell().getCursor()) {
							_tipCanvas.setCursor(_tipCanvas.getShell().getCursor());
						}

					}

				}

			};
		}

		return _mouseMoveListener;
	}

	protected MouseListener getMouseListener() {
		if (_mouseListener == null) {
			_mouseListener = new MouseListener() {

				public void mouseDoubleClick(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
				}

				public void mouseUp(MouseEvent e) {
					// Links starting with notes, in any case, go to the operating system's program
					// launcher; all others go to the default browser launcher.
					String link = getLinkAtPoint(e.x, e.y);
					if (link != null) {
						if (link.toLowerCase().startsWith("notes")) { //$NON-NLS-1$
							Program.launch(link);
						} else {

							BrowserLauncher.getLauncher().launchURLasDefault(link);
							return;
						}
					}

				}

			};

		}

		return _mouseListener;

	}

	private String getLinkAtPoint(int x, int y) {
		String link = null;

		if ((_textLayout != null) && !_textLayout.isDisposed()) {

			// Points above the instruction text are ignored; the rest are shifted by LEFT_MARGIN
			// and _textBeginY into layout coordinates.
			if ((y - _textBeginY) >= 0) {
				// getOffset returns the character offset nearest the point; the trailing-edge
				// array is not read.
				int offset = _textLayout.getOffset(x - LEFT_MARGIN, y - _textBeginY, new int[1]);

				int startOffset = 0;
				int endOffset = 0;

				if (offset >= 0) {

					// Walks the start/end pairs; an offset matches when start <= offset < end, the
					// first match's text is returned, and null means the point is on no link.
					for (Iterator iter = _urlSegments.iterator(); iter.hasNext();) {
						startOffset = ((Integer) iter.next()).intValue();
						endOffset = ((Integer) iter.next()).intValue();

						if ((offset >= startOffset) && (offset < endOffset)) {
							link = _textLayout.getText().substring(startOffset, endOffset);
							break;
						}
					}
				}

			}

		}

		return link;
	}

}
