package com.ibm.notes.mail.quota.widget;

import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.runtime.types.IRuntimeDocumentStoreChangeListener;
import com.ibm.csi.types.DocumentStoreSize;
import com.ibm.csi.types.MailQuota;
import com.ibm.csi.types.QuotaMethod;
import com.ibm.directoryservices.domino.Name;
import com.ibm.directoryservices.domino.NameSyntaxException;
import com.ibm.notes.mail.quota.QuotaPlugin;
import com.ibm.notes.mail.quota.actions.ShowQuotaAction;
import com.ibm.notes.mail.quota.actions.ShowQuotaInfo;
import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.notes.mail.quota.services.QuotaData;
import com.ibm.notes.mail.quota.services.QuotaPolicy;
import com.ibm.notes.mail.quota.services.QuotaService;
import com.ibm.rcp.csiviews.util.CSIDelegateUtil;
import com.ibm.rcp.csiviews.util.DefaultStyledElement;
import com.ibm.rcp.csiviews.viewpart.CSINavViewPart;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.swt.swidgets.StyleService;
import com.ibm.rcp.swt.swidgets.StyledElement;
import com.ibm.rcp.swt.swidgets.StyledWidget;
import com.ibm.workplace.ui.widgets.skins.StyledSkin;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.themes.ITheme;

/**
 * A Canvas that shows the mail quota either as a thermometer bar or as a button image that opens
 * the quota dialog. Which one is shown is decided by updateAllSettings, and the mercury colors can
 * come from styles.
 */
public class Thermometer extends Canvas implements StyledSkin, StyledWidget {
	
	/*
	 * COMPONENT CONSTANTS
	 */
	
	/**
	 * Element name for the Quota
	 */
	public static final String QUOTA = "quota";

	/**
	 * Element name for the thermometer.
	 */
	public static final String THERMOMETER = "thermometer";

	/**
	 * Element name for the mercury that warns the user when the quota is still not exceeded.
	 */
	public static final String MERCURY_WARNING = "mercurywarning";
	
	/**
	 * Element name for the mercury that tells the user that the quota has been exceeded.
	 */
	public static final String MERCURY_EXCEEDED = "mercuryexceeded";

	/**
	 * Theme property that selects the monochrome icons.
	 */
	public static final String USE_MONOCHROME_ICON = "com.ibm.rcp.platform.USE_MONOCHROME_ICON";

	/*
	 * MISCELLANEOUS CONSTANTS
	 */
	private static final String SPACE = " ";

	private static final String NEWLINE = "\n";

	public static final int MAXIMUM_PERCENT = 100;

	/**
	 * The value is 1024. Usage and limit are divided by it for display, so 51200 becomes 50.
	 */
	public static final float KILOBYTES_PER_MEGABYTE = 1024;
	
	/**
	 * The component's default height.
	 */
	private static final int DEFAULT_HEIGHT = 6;
	
	/**
	 * The component's default width.
	 */
	private static final int DEFAULT_WIDTH = 74;
	
	/**
	 * The component's default minimum width.
	 */
	public static final int MINIMUM_WIDTH = 20;
	
	/**
	 * Arc size to be used when drawing the outer edge of the mercury level.
	 */
	private static final int ARC_VALUE = 3;
	
	/**
	 * The component's default top margin.
	 */
	private static final int TOP_MARGIN = 7;

	/**
	 * The component's default left margin.
	 */
	private static final int LEFT_MARGIN = 5;
	
	/**
	 * The component's default right margin.
	 */
	private static final int RIGHT_MARGIN = 23;
	
	/**
	 * The border size to apply to the Thermometer.
	 */
	private static final int DEFAULT_BORDER_WIDTH = 3;

	/**
	 * RGB value for the outer edge of the thermometer.
	 */
	private static final RGB _outerEdgeRGB = new RGB(99, 150, 214);

	/**
	 * RGB value for the background of the mercury during normal usage.
	 */
	private static final RGB _mercuryNormalBackgroundRGB = new RGB(92, 180, 27);
	
	/**
	 * RGB value for the foreground of the mercury during normal usage.
	 */
	private static final RGB _mercuryNormalForegroundRGB = new RGB(143, 223, 84);
	
	/**
	 * RGB value for the background of the mercury during a 'warning' state.
	 */
	private static final RGB _mercuryWarningBackgroundRGB = new RGB(241, 168, 51);
	
	/**
	 * RGB value for the foreground of the mercury during a 'warning' state.
	 */
	private static final RGB _mercuryWarningForegroundRGB = new RGB(247, 209, 25);
	
	/**
	 * RGB value for the background of the mercury when the Quota has been exceeded.
	 */
	private static final RGB _mercuryExceededBackgroundRGB = new RGB(251, 1, 1);
	
	/**
	 * RGB value for the foreground of the mercury when the Quota has been exceeded.
	 */
	private static final RGB _mercuryExceededForegroundRGB = new RGB(252, 93, 93);

	private static final int NUM_MILLISECONDS_IN_SECOND = 1000;

	private static final int NUM_SECONDS_IN_MINUTE = 60;
	
	/**
	 * These values feed computeSize. SHOULDER_ROOM is also exposed through getShoulderRoom.
	 */
	private static final int SHOULDER_ROOM = 20;
	private static final int HEAD_ROOM = 18;
	private static final int EXTRA_PADDING = 0;

	/**
	 *	Array of image file names used when quota is displayed as a button
	 */
	public static String[] _imageNames = { "quota_normal.gif",
											"quota_hover.gif",
											"quota_down.gif" };
	
	
	/**
	 *	Array of image file names for OneUI production use
	 */
	public static final String[] _imageOneUINames = { "quota_normal_oneui.png",
												"quota_hover_oneui.png",
												"quota_down_oneui.png" };

	/**
	 *	Index values used when quota is displayed as a button
	 */
	public static final int _normalQuotaIndex = 0;
	public final int _hoverQuotaIndex = 1;
	public final int _depressedQuotaIndex = 2;

	private Composite _parent;
	private int _style;

	/**
	 * The component's height.
	 */
	private int _height = DEFAULT_HEIGHT;

	/**
	 * The component's width.
	 */
	private int _width = DEFAULT_WIDTH;

	/**
	 * The component's label.
	 */
	public Label _label = null;

	/**
	 * True when the Quota is initialized, false otherwise.
	 */
	private boolean _initialized = false;

	/**
	 * The current quota usage.
	 */
	private float _currentUsage = 0;

	/**
	 * The current quota limit.
	 */
	private float _quotaLimit = 0;

	/**
	 * The current quota warning threshold limit.
	 */
	private float _warningThreshold = 0;

	/**
	 * The server name associated with the thermometer.
	 */
	private String _serverName;

	/**
	 * The current quota method.
	 */
	private QuotaMethod _quotaMethod;

	private boolean _isUsersMailReplica = false;

	/**
	 * The DB URL for the quota.
	 */
	private String _dbUrl = null;

	/**
	 * The QuotaService used by this Quota.
	 */
	private QuotaService _quotaService = null;

	/**
	 * The change listener that handles updating usage statistics.
	 */
	private IRuntimeDocumentStoreChangeListener _documentStoreChangeListener = null;

	/**
	 * The QuotaPolicy used by this Quota.
	 */
	private QuotaPolicy _quotaPolicy = null;

	/**
	 * The Timer used by this Quota.
	 */
	private Timer _timer = null;

	/**
	 * QuotaContrib supporting this Quota
	 */
	private QuotaContrib _quotaContrib = null;

	/**
	 * QuotaDisplay supporting this Quota
	 */
	private QuotaDisplay _quotaDisplay = null;

	/**
	 * _thermometer variable to hold the Thermometer object, used by inner classes
	 */
	private Thermometer _thermometer = null;

	/**
	 * _SWTSettingsChangeListener variable to detect changes to SWT settings
	 */
	private Listener _SWTSettingsChangeListener = null;
	
	/**
	 * The mercury's background normal color.
	 */
	private Color _backgroundNormalColor = null;
	
	/**
	 * The mercury's background warning color.
	 */
	private Color _backgroundWarningColor = null;
	
	/**
	 * The mercury's background exceeded color.
	 */
	private Color _backgroundExceededColor = null;
	
	/**
	 * The mercury's foreground normal color.
	 */
	private Color _foregroundNormalColor = null;
	
	/**
	 * The mercury's foreground warning color.
	 */
	private Color _foregroundWarningColor = null;
	
	/**
	 * The mercury's foreground exceeded color.
	 */
	private Color _foregroundExceededColor = null;

	/**
	 * The mercury's outer edge color.
	 */
	private Color _outerEdgeColor = null;
	
	/**
	 * Each flag is true while the matching color was supplied by setStyles rather than created
	 * here. thermoDispose disposes only colors whose flag is false.
	 */
	private boolean _isCssBgNormalColor = false;
	private boolean _isCssFgNormalColor = false;
	private boolean _isCssBgWarningColor = false;
	private boolean _isCssFgWarningColor = false;
	private boolean _isCssBgExceededColor = false;
	private boolean _isCssFgExceededColor = false;
	private boolean _isCssOuterEdgeColor = false;

	/**
	 * Initialize the display type to NONE
	 */
	private QuotaDisplayType _displayType = QuotaDisplayType.NONE;
	/**
	 * Menu Item to display 'quota info' on the 'My Files' menu.
	 */
	private ActionContributionItem _showQuotaInfo;

	/**
	 * _point variable to hold location of image when quota is displayed as a button
	 */
	private Point _point = null;

	/**
	 * Variable holding image currently being rendered when quota is displayed as a button
	 */
	private Image _currentImage = null;

	/**
	 * To store mouse state when mouse has entered the quota
	 */
	private boolean _mouseEntered = false;

	/**
	 * Indicate if currently in the process of disposing
	 */
	private boolean _disposing = false;
	
	/**
	 * True when the mouse pointer is over the quota image
	 */
	private boolean _hitImage = false;

	/**
	 * To store state of focus
	 */
	private boolean _hasFocus = false;
	
	
	/**
	 * Creates a Thermometer.
	 */
	public Thermometer(Composite parent, int style) {
		super(parent, style);
		
		_thermometer = this;
		_parent = parent;
		_style = style;
		init();
	}

	/**
	 * Creates a Thermometer that copies the state of the given one.
	 * Adds a ControlListener that redraws on resize.
	 */
	public Thermometer(Composite parent, Thermometer sourceThermometer) {
		// The style and the parent used for redraw checks are taken from the source Thermometer,
		// not from the parent argument.
		super(parent, sourceThermometer._style);
		_parent = sourceThermometer._parent;
		_thermometer = this;
        
        // update the state of this Thermometer with the one that is being passed in //
		initThermometerValues(sourceThermometer);
		init();
		
		addControlListener(
			new ControlListener() {
				public void controlResized(ControlEvent e) {
					// A redraw is needed on resize because the button image is aligned to the
					// current width.
					if (e.getSource() instanceof Composite) {
						Thermometer.this.redraw();
					}
				}
				public void controlMoved(ControlEvent e) {}
			});
	}

	/**
	 * This copies the sizes, quota values, names and policy, and forces thermometer mode with
	 * initialized set to true, so the copy paints at once. The service, timer, listener and colors
	 * are not copied.
	 */
	public void initThermometerValues(Thermometer sourceThermometer) {
		_height = sourceThermometer._height;
		_width = sourceThermometer._width;
		_currentUsage  = sourceThermometer._currentUsage;
		_quotaLimit = sourceThermometer._quotaLimit;
		_warningThreshold = sourceThermometer._warningThreshold;
		_serverName = sourceThermometer._serverName;
		_dbUrl = sourceThermometer.getDbUrl();
		_quotaMethod = sourceThermometer.getQuotaMethod();
		_quotaDisplay = sourceThermometer.getQuotaDisplay();
		_displayType = QuotaDisplayType.DISPLAY_THERMOMETER;
		_initialized = true;
		
		_quotaPolicy = sourceThermometer.getQuotaPolicy();
	}

	/**
	 * Set tool tip text
	 */
	private void setToolTip() {
		setToolTipText(QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quotadisplay.button"));
	}

	/**
	 *  Initialize the thermometer.
	 *  This is called for both constructors
	 */
	private void init() {
		if (QuotaContrib.isTracking() ) QuotaContrib.debugln("Creating Thermometer");
		
		// Load image descriptors
		this.loadImageDescriptors();
		// Initialize with first image
		_currentImage = QuotaPlugin.getDefault().getImageRegistry().get(_imageNames[_normalQuotaIndex]);

		addPaintListener(
				new PaintListener() {
					public void paintControl(PaintEvent e) {
						_thermometer.paintControl(e);
					}
				});

		// The Settings listener is removed from the default display so that it no longer reaches
		// this widget once it is disposed.
		addDisposeListener(
				new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						if (_SWTSettingsChangeListener != null) {
							if (Display.getDefault() != null) {
								Display.getDefault().removeListener(SWT.Settings, _SWTSettingsChangeListener);
								_SWTSettingsChangeListener = null;
							}
						}
						if (isDisposed() == false) {
							thermoDispose();
						}
					}
				});

		// Subscribe to detect SWT Setting changes, so we can repaint to
		// set the Thermometer's height with the theme's defined height.
		Display display = Display.getDefault();
		// The listener is registered once per instance. It redraws the grandparent so the theme's
		// height is picked up.
		if (display != null) {
			if (_SWTSettingsChangeListener == null) {
				_SWTSettingsChangeListener = new Listener() {
					public void handleEvent(Event event) {
						switch (event.type) {
							case SWT.Settings: {
								if ((_thermometer.getParent() != null) &&
									(_thermometer.getParent().getParent() != null)) {
									_thermometer.getParent().getParent().redraw();
								}
								break;
							}
						}
					}
				};
				display.addListener(SWT.Settings, _SWTSettingsChangeListener);
			}
		}

		// The accessible name uses the same resource string as the tool tip.
		getAccessible().addAccessibleListener(
				new AccessibleAdapter() {
					public void getName(AccessibleEvent e) {
						e.result = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quotadisplay.button");
					}
				});

		// Styling may call setStyles, which replaces the default mercury colors.
		StyleService styleService = (StyleService)getDisplay().getData(StyleService.class.getName());
		if (styleService != null) {
			styleService.style(this, false, true);
		}
	}

	/**
	 * Set up for handling mouse events for the thermometer and associated buttons.
	 */
	private void setupMouseHandling() {
		// These listeners are added on each call. updateAllSettings calls this after the display
		// type has been chosen.
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				if (getDisplayType() != QuotaDisplayType.NONE)
					_hitImage = hitTestImage(e);
				if (getDisplayType() == QuotaDisplayType.DISPLAY_BUTTON) {
					// The pointer is inside the canvas; the hover image is shown only while it is
					// over the image.
					if (_mouseEntered && _hitImage) {
						// same as hover
						_currentImage = QuotaPlugin.getDefault().getImageRegistry().get(_imageNames[_hoverQuotaIndex]);
						// redraw
						redraw();
					} else if (_mouseEntered) {
						_currentImage = QuotaPlugin.getDefault().getImageRegistry().get(_imageNames[_normalQuotaIndex]);
						// redraw
						redraw();
					}
				}
			}
		});
		addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				if (getDisplayType() != QuotaDisplayType.NONE) {
					_mouseEntered = true;
					_hitImage = hitTestImage(e);
				}
			}
			public void mouseExit(MouseEvent e) {
				if (getDisplayType() == QuotaDisplayType.DISPLAY_BUTTON && _mouseEntered) {
					_currentImage = QuotaPlugin.getDefault().getImageRegistry().get(_imageNames[_normalQuotaIndex]);
					// redraw
					redraw();
				}
				_mouseEntered = false;
				_hitImage = false;
			}
			public void mouseHover(MouseEvent e) {
			}
		});
		addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {}
			public void mouseDown(MouseEvent e) {
				// The pressed image is shown only when the press lands on the image.
				if (getDisplayType() == QuotaDisplayType.DISPLAY_BUTTON && hitTestImage(e)) {
					_currentImage = QuotaPlugin.getDefault().getImageRegistry().get(_imageNames[_depressedQuotaIndex]);
					// redraw
					redraw();
				}
			}
			public void mouseUp(MouseEvent e) {
				// Releasing always restores the normal image. The dialog opens only if the release
				// is over the image, so dragging off the image cancels it.
				if (getDisplayType() == QuotaDisplayType.DISPLAY_BUTTON) {
					// Draw normal image
					_currentImage = QuotaPlugin.getDefault().getImageRegistry().get(_imageNames[_normalQuotaIndex]);
					redraw();
					// display the quota info dialog
					if (hitTestImage(e)) {
						_quotaDisplay.displayQuotaInDialog();
					}
				}
			}
		});
	}
	
	/**
	 * Test when mouse is over the quota image
	 * If mouse pointer is within the quota image return true, else return false
	 * @param e
	 * @return true/false
	 */
	private boolean hitTestImage(MouseEvent e) {
		// This stays false until drawButtonImage or setPoint has set _point.
		boolean hit = false;
		if (_point != null && _currentImage != null) {
			Rectangle imageRect = new Rectangle(_point.x, _point.y, _currentImage.getBounds().width, _currentImage.getBounds().height);
			hit = imageRect.contains(e.x, e.y);
		}
		return hit;
	}


	/**
	 * Returns the Canvas' preferred size
	 * @return The Canvas' preferred size
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Size hints are ignored. The preferred size is always (74 + 20) by (18 + 0), that is 94
		// by 18.
		int heightHint = HEAD_ROOM +  EXTRA_PADDING;
		int widthHint = DEFAULT_WIDTH + SHOULDER_ROOM;
		return new Point(widthHint, heightHint);
	}

	/**
	 * Load the needed images (from a file) to qualify whether the mouse
	 * is hovering over this, is inactive, or is being pressed.
	 */
	private void loadImageDescriptors() {
			 
		 // For production code we use the following icons, which are used in the command				
		 final ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
		 // _imageNames is static, so choosing the monochrome names switches them for every
		 // Thermometer. The file names also serve as the image registry keys.
		 boolean bUseMonochromeIcon = theme.getBoolean(USE_MONOCHROME_ICON);
		 if (bUseMonochromeIcon) {
			 _imageNames = _imageOneUINames;
		 }
		 
		 ImageDescriptor descriptor = 
			 QuotaPlugin.getImageDescriptor("images/" + _imageNames[_normalQuotaIndex]);
		 if (descriptor != null) {
			 try 
			 {
				 // Each icon is scaled to iconSize + 1 wide by iconSize high. If scaling throws
				 // IllegalArgumentException, that image is not registered under its name.
				 descriptor = SActionContributionItem.scale(descriptor, SActionContributionItem.iconSize + 1, SActionContributionItem.iconSize);
				 QuotaPlugin.getDefault().getImageRegistry().put(_imageNames[_normalQuotaIndex], descriptor);
			 }
			 catch (IllegalArgumentException e) {				
			 }
		 }
		 else {
			 if (QuotaContrib.isTracking() ) 
				 QuotaContrib.debugln("error loading image: " + _imageNames[_normalQuotaIndex]);
		 }

		 descriptor = QuotaPlugin.getImageDescriptor("images/" + _imageNames[_hoverQuotaIndex]);
		 if (descriptor != null) {
			 try 
			 {
				 descriptor = SActionContributionItem.scale(descriptor, SActionContributionItem.iconSize + 1, SActionContributionItem.iconSize);
				 QuotaPlugin.getDefault().getImageRegistry().put(_imageNames[_hoverQuotaIndex], descriptor);
			 }
			 catch (IllegalArgumentException e) {				
			 }
		 }
		 else {
			 if (QuotaContrib.isTracking() ) 
				 QuotaContrib.debugln("error loading image: " + _imageNames[_hoverQuotaIndex]);
		 }

		 descriptor = QuotaPlugin.getImageDescriptor("images/" + _imageNames[_depressedQuotaIndex]);
		 if (descriptor != null) {
			 try 
			 {
				 descriptor = SActionContributionItem.scale(descriptor, SActionContributionItem.iconSize + 1, SActionContributionItem.iconSize);
				 QuotaPlugin.getDefault().getImageRegistry().put(_imageNames[_depressedQuotaIndex], descriptor);
			 }
			 catch (IllegalArgumentException e) {				
			 }
		 }
		 else {
			 if (QuotaContrib.isTracking() ) 
				 QuotaContrib.debugln("error loading image: " + _imageNames[_depressedQuotaIndex]);
		 }
	}
	
	/**
	 * Paint the mercury to the screen.
	 * The mercury will be painted differently to give the user a different
	 * visual status signal when the usage has moved into a warning or
	 * exceeded range.
	 */
	public void paintControl(PaintEvent pe) {
		// -1 for x and y selects the default margins.
		paintControl(pe, pe.gc, pe.display, -1, -1);
	}

	public void paintControl(GC gc, Display display, int x, int y) {
		paintControl(null, gc, display, x, y);
	}

	/**
	 * Nothing is drawn until the widget is initialized. The menu item follows the mode: it is
	 * added when something is shown and removed for NONE.
	 */
	public void paintControl(PaintEvent pe, GC gc, Display display, int x, int y) {
		if (isInitialized()) {
			if (getDisplayType() == QuotaDisplayType.DISPLAY_THERMOMETER) {
				drawThermometer(gc, display, x, y);
				setMenuItem();
			} else if (getDisplayType() == QuotaDisplayType.DISPLAY_BUTTON) {
				// Button mode takes its GC from the event, so this path needs a non-null
				// PaintEvent.
				drawButtonImage(pe, x, y);
				setMenuItem();
			} 
			else if (getDisplayType() == QuotaDisplayType.NONE) {
				removeMenuItem();
			}
		}
	}
	
	private void drawButtonImage(PaintEvent e, int x, int y) {
		GC gc = e.gc;
		// Draw image with minimal vertical shift
		int yLocation = 0;
		// Only when the canvas is shorter than the image is it shifted vertically. For example, a
		// canvas 16 high with an image 20 high gives 16 - 20 + 6 = 2.
		if (getBounds().height < _currentImage.getBounds().height) {
			// 6: balance of bottom/top shift, used when quota is first
			// drawn as button, needs negative shift as canvas shrinks
			yLocation = getBounds().height - _currentImage.getBounds().height + 6; // see 'balance of bo/to shift' above
		}
		// Position image at right edge of Canvas
		// TODO: Move from hard coded values
		_point = new Point(getBounds().width - _currentImage.getBounds().width, yLocation);
		// The stored _point is the origin that hitTestImage tests against. The image sits flush
		// right, so a canvas 94 wide with an image 17 wide gives x = 77.
		gc.drawImage(_currentImage, _point.x, _point.y);
		
	}

	private void drawThermometer(PaintEvent e, int x, int y) {
		drawThermometer (e.gc, e.display, x, y);
	}

	private void drawThermometer(GC gc, Display display, int x, int y) {
		
		// Default x and y offsets are used when no position is passed in (-1).
		int leftMargin = (x != -1 ? x : LEFT_MARGIN + 11);
		// The defaults are a left offset of LEFT_MARGIN + 11 = 16 and a top offset of 7.
		int topMargin = (y != -1 ? y : TOP_MARGIN);
		
		// The GC state is saved and restored at the end, because the public GC overload may draw
		// with a caller's GC.
		Color saveClr = gc.getForeground();
		Color saveBgClr = gc.getBackground();
		int saveLineWidth = gc.getLineWidth();
		int saveLineStyle = gc.getLineStyle();
		gc.setLineWidth(DEFAULT_BORDER_WIDTH);
		// A dashed border marks keyboard focus.
		if(!getHasFocus()) {
			gc.setLineStyle(SWT.LINE_SOLID);
		}
		else {
			gc.setLineStyle(SWT.LINE_DASH);
		}
		Color whiteColor = display.getSystemColor (SWT.COLOR_WHITE);
		if (whiteColor != null) {
			gc.setBackground(whiteColor);
		}

		Color myOuterEdgeColor = getOuterEdgeColor();
		if (myOuterEdgeColor != null) {
			gc.setForeground(myOuterEdgeColor);
		}
		// The outline is drawn first and then filled with white at the same origin, which forms
		// the empty tube.
		gc.drawRoundRectangle(leftMargin, topMargin, _width - 1, _height - 1, ARC_VALUE, ARC_VALUE);
		gc.fillRoundRectangle(leftMargin, topMargin, _width, _height, ARC_VALUE, ARC_VALUE);
		
		// Now get the colors for the mercury //
		Color mercuryBackgroundColor = getBackgroundColor(gc, display);
		if (mercuryBackgroundColor != null) {
			gc.setBackground(mercuryBackgroundColor);
		}
		Color foregroundColor = getForegroundColor(gc, display);
		if (foregroundColor != null) {
			gc.setForeground(foregroundColor);
		}

		// The mercury is inset one pixel inside the outline and its width is capped at _width - 2,
		// so usage over the limit cannot spill past the border. With width 74, usage 60 and limit
		// 100, the level is (int)(74 * 0.6) = 44. With usage 150 the level would be 111, which is
		// capped to 72.
		gc.fillGradientRectangle(leftMargin + 1, topMargin + 1, Math.min(_width -2, getMercuryLevel()), _height - 2, true);
		gc.setForeground(saveClr);
		gc.setBackground(saveBgClr);
		gc.setLineWidth(saveLineWidth);
		gc.setLineStyle(saveLineStyle);		
	}

	public int getAccessibleRole() {
		int role = ACC.ROLE_LABEL;
		// The role is reported as a push button only while the pointer is over the image.
		if (_hitImage) {
			return ACC.ROLE_PUSHBUTTON;
		}
		return role;
	}

	public String getAccessibleName() {
		String name = null;
		if (_hitImage || (getDisplayType() == QuotaDisplayType.DISPLAY_THERMOMETER && _mouseEntered)) {
			name = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quotadisplay.button");
		}
		return name;
	}

	public String getAccessibleText(boolean bMouseEnter) {
		String accessibleText = null;
		// No text is given in button mode. With bMouseEnter true, text is given only while the
		// pointer is inside.
		if (getDisplayType() != QuotaDisplayType.DISPLAY_BUTTON && 
				(bMouseEnter == false || _mouseEntered == true)) {
			accessibleText = getAccessibleText();
		}
		return accessibleText;
	}

	public String getAccessibleText() {
		String accessibleText;

		// The values are in megabytes, rounded to whole numbers.
		accessibleText = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quota") + NEWLINE +
		getFormattedUsageValue() + SPACE +
		QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.mb") +
		SPACE +
		QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.of") +
		SPACE +
		getFormattedLimitValue() + SPACE +
		QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.mb") + NEWLINE;

		// Exceeded is tested first because a usage at or above the limit is also at or above any
		// threshold that does not exceed the limit.
		if (_thermometer.getCurrentUsage() >= _thermometer.getQuotaLimit()) {
			accessibleText += QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded") + NEWLINE;
		} else if (_thermometer.getCurrentUsage() >= _thermometer.getWarningThreshold()) {
			accessibleText += QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.warning") + NEWLINE;
		}

		accessibleText += QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.mailserver") + SPACE;
		accessibleText += getServerName() + NEWLINE;

		// The policy text, or the built-in text, is added in both the warning and the exceeded
		// state. This requires _quotaPolicy to be set.
		if (_thermometer.getCurrentUsage() >= _thermometer.getWarningThreshold()
				|| _thermometer.getCurrentUsage() >= _thermometer.getQuotaLimit()) {
			String quotaWarningText = _quotaPolicy.getQuotaWarningText();
			if (quotaWarningText != null) {
				accessibleText += quotaWarningText;
			} else {
				accessibleText += QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded1") + SPACE;
				accessibleText += QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded2") + SPACE;
				accessibleText += QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded3") + SPACE;
				accessibleText += QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded4");
				// The extra line is added only for the FILE_SIZE method.
				if (_thermometer.getQuotaMethod() == QuotaMethod.FILE_SIZE) {
					accessibleText += SPACE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.exceeded5");
				}
			}
		}
		
		return accessibleText;
	}

	/**
	 * Helper method to quickly get the quota limit value in MegaBytes.
	 * @return The quota limit value in MegaBytes
	 */
	private String getFormattedLimitValue() {
		// The limit is divided by 1024 and rounded, so 51200 gives "50" and 51712 (50.5) gives
		// "51".
		return String.valueOf(Math.round(getQuotaLimit()/KILOBYTES_PER_MEGABYTE));	
	}

	/**
	 * Helper method to quickly get the quota usage value in MegaBytes.
	 * @return The quota usage value in MegaBytes
	 */
	private String getFormattedUsageValue() {
		return String.valueOf(Math.round(getCurrentUsage()/KILOBYTES_PER_MEGABYTE));
	}

	/**
	 * Helper method to get the width of the 'mercury' based on the quota usage
	 * and quota limit.
	 * @return The width of the mercury based on the usage
	 */
	private int getMercuryLevel() {
		// This can exceed _width once usage passes the limit. drawThermometer caps it.
		return (int)(_width * getPercentage());
	}

	/**
	 * 
	 * @return The GC background color.
	 */
	private Color getBackgroundColor(GC gc, Display display) {
		Color backgroundColor = null;
		// There are three bands: below the threshold is normal, from the threshold up to but not
		// including the limit is warning, and at or above the limit is exceeded. When the
		// threshold equals the limit, for example 100, a usage of 99 is normal and 100 is
		// exceeded, so no warning band is shown.
		if (getCurrentUsage() < getWarningThreshold()) {
			backgroundColor = getBackgroundNormalColor();
		} else if (getCurrentUsage() >= getWarningThreshold() &&
				getCurrentUsage() < getQuotaLimit()) {
			backgroundColor = getBackgroundWarningColor();
		} else { // quota exceeded
			backgroundColor = getBackgroundExceededColor();
		}
		return backgroundColor;
	}
	
	/**
	 * 
	 * @return The GC foreground color.
	 */
	private Color getForegroundColor(GC gc, Display display) {
		Color foregroundColor = null;
		if (getCurrentUsage() < getWarningThreshold()) {
			foregroundColor = getForegroundNormalColor();
		} else if (getCurrentUsage() >= getWarningThreshold() &&
				getCurrentUsage() < getQuotaLimit()) {
			foregroundColor = getForegroundWarningColor();
		} else { // quota exceeded
			foregroundColor = getForegroundExceededColor();
		}
		return foregroundColor;
	}
	
	public int getHeight() {
		return _height;
	}

	public void setHeight(int height) {
		_height = height;
		redraw();
	}

	public int getWidth() {
		return _width;
	}

	public void setWidth(int width) {
		_width = width;

		// The redraw is skipped once the parent is disposed.
		if ((_parent != null) && (_parent.isDisposed() == false))
		{
			redraw();
		}
		
	}

	public float getPercentage() {
		float percentage = 0;
		// A limit of zero or less gives 0, which avoids a division by zero. The result is not
		// capped at 1, so usage 150 of limit 100 gives 1.5.
		if (getQuotaLimit() > 0) {
			percentage = getCurrentUsage()/getQuotaLimit();
		}
		return percentage;
	}

	public void setDefaultWidth() {
		setWidth(getDefaultWidth());
	}

	public int getDefaultWidth() {
		return DEFAULT_WIDTH;
	}
	
	/**
	 * Update all of the Quota settings, for when the Quota is being initialized.
	 * This method is called from the UI thread, execute it asynch.
	 * 
	 */
	public void updateAllSettings() {
		// Without a _dbUrl there is no service, and nothing is scheduled. The widget then stays
		// uninitialized and paints nothing.
		final QuotaService quotaService = getQuotaService();
		if (quotaService != null) {
			final Job job = 
			new Job("quota update all settings job") {
				@Override
				protected IStatus run (IProgressMonitor monitor) {
					
					QuotaDisplayType quotaDisplayType = QuotaDisplayType.NONE;
					
					// For an archive, no data is read and the display type stays NONE.
					if (quotaService.isArchive() == false) {
						QuotaData data = quotaService.updateAll();
					
						// -1 means the service gave no quota size, and the previous limit is kept.
						if (data._quotaSize != -1) { 
							setQuotaLimit(data._quotaSize);
						}

						// A threshold of zero or less falls back to the limit, which leaves the
						// warning band empty. _quotaLimit is read here, so if the service returned
						// -1 above, this uses the limit kept from earlier.
						if (data._quotaWarningThreshold <= 0)
							setWarningThreshold(_quotaLimit);
						else
						setWarningThreshold(data._quotaWarningThreshold);

						_quotaMethod = quotaService.getQuotaMethod();

						_isUsersMailReplica = data._isUsersMailReplica;

						// Usage is taken from the field that matches the quota method. Any other
						// method leaves usage unchanged.
						if (_quotaMethod == QuotaMethod.SPACE_USED) {
							setCurrentUsage(data._currentUsage);
						} else if (_quotaMethod == QuotaMethod.FILE_SIZE) {
							setCurrentUsage(data._fileSize);
						}

						setServerName(data._serverName);
						// A non-empty server name gives the thermometer, but only if a positive
						// limit is known; otherwise nothing is shown. A missing or empty server
						// name gives the button instead.
						if (isValidServerName(_serverName)) {
							if (_quotaLimit > 0)
								quotaDisplayType = QuotaDisplayType.DISPLAY_THERMOMETER;
							else
								quotaDisplayType = QuotaDisplayType.NONE;
						} else {
							quotaDisplayType = QuotaDisplayType.DISPLAY_BUTTON;
						}
					}
					
					// This is a final copy so the UI job can read the chosen display type.
					final QuotaDisplayType _quotaDisplayType = quotaDisplayType;

					if (QuotaContrib.isTracking() ) QuotaContrib.debugln("Thermometer is now initialized");
	
					// Launch a new UIJob
					final UIJob uiJob = new UIJob("Thermometer::updateAllSettings redraw Thermometer")
					{			
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {							
							// The widget may have been disposed before this job runs
							if (!isDisposed())
							{								
							    if (_quotaDisplayType == QuotaDisplayType.DISPLAY_THERMOMETER) {
							    	if (QuotaContrib.isTracking() ) { 
							    		QuotaContrib.debugln("Quota: on server: " + _serverName);
							    		QuotaContrib.debugln("Setting quota to display thermometer");
							    	}
							    	// The widget is marked initialized before the display type is
							    	// set and the redraw runs, so the paint that follows draws the
							    	// chosen mode.
							    	setInitialized(true);
								
							    	_thermometer.setDisplayType(QuotaDisplayType.DISPLAY_THERMOMETER);
							    	// The store listener and the refresh timer are started only in
							    	// thermometer mode.
							    	_thermometer.addStoreChangeListener();
							    	initializeTimerFacility();
									
									if (isDisposed() == false) {
										setupMouseHandling();
									}
							    	
									redraw();
									
									// This requires _quotaContrib to have been set beforehand.
									_thermometer.getQuotaContrib().getHoverHandler().activateHoverHelp(_thermometer);
								} else if (_quotaDisplayType == QuotaDisplayType.DISPLAY_BUTTON) {
									if (QuotaContrib.isTracking() ) { 
										QuotaContrib.debugln("Quota: on local");
										QuotaContrib.debugln("Setting quota to display button");
									}
									setInitialized(true);
									
									_thermometer.setDisplayType(QuotaDisplayType.DISPLAY_BUTTON);
									
									if (isDisposed() == false) {
										setToolTip();
										setupMouseHandling();
									}
									
									redraw();
								} else if (_quotaDisplayType == QuotaDisplayType.NONE) {
									if (QuotaContrib.isTracking() ) { 
										QuotaContrib.debugln("Quota: no quota on this server: " + _serverName);
										QuotaContrib.debugln("Displaying no widgets");
									}
									setInitialized(true);
									
									_thermometer.setDisplayType(QuotaDisplayType.NONE);
									
									removeMenuItem();
									
									// This requires _quotaDisplay to have been set beforehand.
									_quotaDisplay.getContrib().removeContributor();
								}
							}//if !isDisposed
						    return Status.OK_STATUS;
						}
					};
					//Schedule the UIJob right away.
					uiJob.schedule();
					
					return Status.OK_STATUS;
				}
			};
			
			//Set this job to system
			job.setSystem(true);
			//Schedule the job with no delay
			job.schedule();
		}
	}

	/**
	 * Test for a valid Quota server name.
	 * @param serverName The server name.
	 * @return true when the server name is valid, false otherwise.
	 */
	public static boolean isValidServerName(String serverName) {
		boolean isValidServerName = false;

		// Any non-null, non-empty name counts as valid.
		if ((serverName != null) &&
				(serverName.length() > 0)) {
			isValidServerName = true;
		}
		return isValidServerName;
	}

	/**
	 * Assigns the 'Quota Info' menu item that invokes the showQuotaDialog to the My Files MenuManager.
	 */
	public void setMenuItem() {

		// The menu item is created once. It is created only when the active part is a
		// CSINavViewPart in this widget's shell; otherwise creation is retried on the next paint,
		// since every paint calls this method.
		if (_showQuotaInfo == null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchWindow window = (workbench == null) ? null : workbench.getActiveWorkbenchWindow();
			IWorkbenchPage page = (window == null) ? null : window.getActivePage();
			IWorkbenchPart viewPart = (page == null) ? null : page.getActivePart();
			if ((viewPart instanceof CSINavViewPart) && (this.getShell() == viewPart.getSite().getShell())) {
				if (QuotaContrib.isTracking() ) QuotaContrib.debugln("Creating the QuotaInfo menu action");
				
				CSINavViewPart navViewPart = (CSINavViewPart)viewPart;
				
				ShowQuotaAction action = new ShowQuotaAction(getQuotaDisplay());
				WorkbenchWindow windowImpl = (WorkbenchWindow)navViewPart.getViewSite().getWorkbenchWindow();
				_showQuotaInfo = new ShowQuotaInfo(action, windowImpl.getMenuBarManager(), navViewPart);
			}
		}
	}
	
	public void removeMenuItem() {
		if (_showQuotaInfo != null) {
			_showQuotaInfo.dispose();
			_showQuotaInfo = null;
		}
	}
	

	/**
	 * Set update pending state for this Quota.
	 * @param initialized The initialized setting for this Quota.
	 */
	public void setInitialized(boolean initialized) {
		_initialized = initialized;
	}

	/**
	 * 
	 * @return True when there no Quota update pending, false otherwise.
	 */
	public boolean isInitialized() {
		return _initialized;
	}
	
	/**
	 * Creates the auto-refresh timer if none exists yet and the policy
	 * defines a positive update interval.
	 */
	private void initializeTimerFacility() {		
		if (_timer == null) {
			// This requires _quotaPolicy to be set.
			int intervalInMinutes = _quotaPolicy.getAutoUpdateInterval();
			
			//Only set up a timer if a non-0 interval exists
			if (intervalInMinutes > 0) {
				if (QuotaContrib.isTracking() ) 
					QuotaContrib.debugln("Creating quota timer");
				
				_timer = new Timer();	
				// This converts minutes to milliseconds, for example 15 becomes 900000. The int
				// product stays in range only up to 35791 minutes.
				int intervalInMillis = intervalInMinutes * NUM_SECONDS_IN_MINUTE * NUM_MILLISECONDS_IN_SECOND;
				
				try {
					// The first run happens one interval after scheduling, not at once. It runs on
					// the Timer thread, so the update only records usage and posts the redraw to
					// the UI thread.
					_timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							if (QuotaContrib.isTracking() ) 
								QuotaContrib.debugln("Executing timer for quota");
							
							if ((_thermometer != null) && (_thermometer.isDisposed() == false)) {
								_thermometer.updateCurrentUsageSetting(null);
							}
						}
					}, intervalInMillis, intervalInMillis);
				} catch (IllegalStateException e) {
					if (QuotaContrib.getLOGGER().isLoggable(Level.INFO)) {
						LogRecord logRecord = new LogRecord(Level.INFO, "err.thermometer.initializetimerfacility.illegalstateexception"); //$NON-NLS-1$
						logRecord.setLoggerName(QuotaContrib.getLOGGER().getName());
						logRecord.setResourceBundle(QuotaContrib.getLOGGER().getResourceBundle());
						logRecord.setResourceBundleName(QuotaContrib.getLOGGER().getResourceBundleName());
						logRecord.setThrown(e);
						QuotaContrib.getLOGGER().log(logRecord);
					}
				}
			}
		} 
	} 

	/**
	 * Update the quota setting as a separate Job.
	 */
	public void updateCurrentUsageSettingJob() {
		// This does the same as updateCurrentUsageSetting(null), but in a background job.
		final QuotaService quotaService = getQuotaService();
		if (quotaService != null) {
			final Job job = 
			new Job("quota update current usage setting job") {
				@Override
				protected IStatus run (IProgressMonitor monitor) {
					// since there is no documentStoreSize value, we derive it from QuotaService
					int usageValue = 0;
					if (quotaService.getQuotaMethod() == QuotaMethod.SPACE_USED) {
						usageValue = quotaService.getCurrentUsage();
					} else if (quotaService.getQuotaMethod() == QuotaMethod.FILE_SIZE) {
						usageValue = quotaService.getFileSize();
					}
					if (usageValue != -1) { 
						_thermometer.setCurrentUsage(usageValue);
					}
					
					if (QuotaContrib.isTracking() ) 
						QuotaContrib.debugln("Thermometer::updateCurrentUsageSetting: updating usage: " + usageValue);

					final Runnable runnable = 
						new Runnable() {										
							public void run() {
								// A widget disposed since the update was queued is not redrawn.
								if (isDisposed() == false) {
									redraw();
								}
							}
						};
					PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
					
					return Status.OK_STATUS;
				}
			};
			
			//Set this job to system
			job.setSystem(true);
			//Schedule the job with no delay
			job.schedule();
		}
	}

	/**
	 * Update the quota setting and redraw asynchronously in the UI thread.
	 */
	public void updateCurrentUsageSetting(final DocumentStoreSize documentStoreSize) {
		// This runs on the caller's thread, for example the timer or the document store listener,
		// and posts only the redraw to the UI thread.
		final QuotaService quotaService = getQuotaService();
		if (quotaService != null) {
			// if quota method is space used, then look at current usage, else look at file size
			// if current usage or file size, respectively of document store size is null, then
			// get the value from QuotaService
			int usageValue = 0;
			// A value carried by the size event takes precedence. The service is queried only when
			// the event is null, as it is for the timer. Any other quota method leaves usageValue
			// at 0.
			if (quotaService.getQuotaMethod() == QuotaMethod.SPACE_USED) {
				if (documentStoreSize != null)
					usageValue = documentStoreSize.getCurrentUsage();
				else 
					usageValue = quotaService.getCurrentUsage();
			} else if (quotaService.getQuotaMethod() == QuotaMethod.FILE_SIZE) {
				if (documentStoreSize != null) 
					usageValue = documentStoreSize.getFileSize();
				else {
					usageValue = quotaService.getFileSize();
				}
			}
			// -1 means no value was available, and the previous usage is kept.
			if (usageValue != -1) { 
				_thermometer.setCurrentUsage(usageValue);
			}

			if (QuotaContrib.isTracking() ) 
				QuotaContrib.debugln("Thermometer::updateCurrentUsageSetting: updating usage: " + usageValue);

			final Runnable runnable = 
				new Runnable() {										
					public void run() {
						if (isDisposed() == false) {
							redraw();
						}
					}
				};
			PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
		}
	}

	/**
	 * Utility method to get the QuotaService used by this Quota.
	 * @return QuotaService used by this Quota
	 */
	public QuotaService getQuotaService() {
		// The service is created lazily, once, from the current _dbUrl. A later setDbUrl does not
		// replace it; only reset() clears it so that the next call builds a new one.
		if (_quotaService == null) {
			if (this._dbUrl != null) {
				_quotaService = new QuotaService(this._dbUrl);
			} else {
				if (QuotaContrib.isTracking() ) {
					QuotaContrib.debugln("Thermometer::getQuotaService: _dbUrl is null");
				}
			}
		}
		return _quotaService;
	}

	/**
	 * Dispose of UI resources we have created.
	 * We are not responsible for the widget or its parent composite.
	 */
	public void thermoDispose() {
		// The _disposing flag makes the cleanup run at most once, even if it is called both
		// directly and from the dispose listener.
		if (_disposing == false) {
			_disposing = true;

			if (QuotaContrib.isTracking() ) 
				QuotaContrib.debugln("Disposing Thermometer");

			if (_showQuotaInfo != null) {
				_showQuotaInfo.dispose();
				_showQuotaInfo = null;
			}

			if ((_backgroundNormalColor != null) &&
					(_isCssBgNormalColor == false)) {
				
				_backgroundNormalColor.dispose();
				_backgroundNormalColor = null;
			}

			if ((_backgroundWarningColor != null) &&
					(_isCssBgWarningColor == false)) {
				
				_backgroundWarningColor.dispose();
				_backgroundWarningColor = null;
			}

			if ((_backgroundExceededColor != null) &&
					(_isCssBgExceededColor == false)) {
				
				_backgroundExceededColor.dispose();
				_backgroundExceededColor = null;
			}

			if ((_foregroundNormalColor != null) &&
					(_isCssFgNormalColor == false)) {
				
				_foregroundNormalColor.dispose();
				_foregroundNormalColor = null;
			}

			if ((_foregroundWarningColor != null) &&
					(_isCssFgWarningColor == false)) {
				
				_foregroundWarningColor.dispose();
				_foregroundWarningColor = null;
			}

			if ((_foregroundExceededColor != null) &&
					(_isCssFgExceededColor == false)) {
				
				_foregroundExceededColor.dispose();
				_foregroundExceededColor = null;
			}

			if ((_outerEdgeColor != null) &&
					(_isCssOuterEdgeColor == false)) {
				
				_outerEdgeColor.dispose();
				_outerEdgeColor = null;
			}
			
			// The timer is cancelled at once, while the listener removal runs later in its own
			// job.
			removeTimerFacility();

			removeStoreChangeListener();
		}
	}

	public void addStoreChangeListener() {
		
		// The field is assigned inside the job, not here, so it stays null until the job has run.
		if (_documentStoreChangeListener == null) {
			
			final Job job = 
			new Job("quota addStoreChangeListener job") {
				@Override
				protected IStatus run (IProgressMonitor monitor) {
					// Disposed before this job ran: thermoDispose found no listener to remove, so
					// none is added.
					if (_disposing) {
						return Status.OK_STATUS;
					}
			
					_documentStoreChangeListener = 
						new IRuntimeDocumentStoreChangeListener() {
							// NOP except for sizeChanged()
							public void previewPaneDocumentChanged(IRuntimeDocumentStore store) {}
							public void previewPaneStateChanged(IRuntimeDocumentStore store, boolean state) {}
							public void serverConnectionLost(IRuntimeDocumentStore store) {}
							// Only size changes act. Each one feeds the event's sizes straight
							// into the usage update.
							public void sizeChanged(IRuntimeDocumentStore docStore, DocumentStoreSize documentStoreSize) {
								if (QuotaContrib.isTracking() ) 
									QuotaContrib.debugln("IRuntimeDocumentStoreChangeListener fired sizeChanged event");
								if (isDisposed() == false) {
									_thermometer.updateCurrentUsageSetting(documentStoreSize);
								}
							}
							public void documentStoreClosed(IRuntimeDocumentStore store) {}
							public void documentStoreActivate() {}
						};

					IRuntimeDocumentStore docStore = (IRuntimeDocumentStore)CSIDelegateUtil.getDocumentStoreKey(_dbUrl);
					if (QuotaContrib.isTracking() ) 
						QuotaContrib.debugln("Quota adding _documentStoreChangeListener");
					docStore.addChangeListener(_documentStoreChangeListener);
					// The service starts listening only after the listener is registered. Removal
					// reverses this order.
					getQuotaService().setListeningForSizeChanged(docStore, true);
					return Status.OK_STATUS;
				}
			};
			
			//Set this job to system
			job.setSystem(true);
			//Schedule the job with no delay
			job.schedule();
		}
	}
	
	public void removeStoreChangeListener() {
		if (_documentStoreChangeListener != null) {
			final Job job = 
			new Job("quota removeStoreChangeListener job") {
				@Override
				protected IStatus run (IProgressMonitor monitor) {
					// This is checked again inside the job because the listener field is set and
					// cleared from job threads.
					if (_documentStoreChangeListener != null) {
						// remove the document store change listener if one was set //
						IRuntimeDocumentStore docStore = 
							(IRuntimeDocumentStore)CSIDelegateUtil.getDocumentStoreKey(_dbUrl);
						if (QuotaContrib.isTracking() ) 
							QuotaContrib.debugln("Quota removing _documentStoreChangeListener");

						// The service stops listening before the listener is removed, which
						// mirrors addStoreChangeListener.
						getQuotaService().setListeningForSizeChanged(docStore, false);
						docStore.removeChangeListener(_documentStoreChangeListener);
						_documentStoreChangeListener = null;
					}
					return Status.OK_STATUS;
				}
			};
			
			//Set this job to system
			job.setSystem(true);
			//Schedule the job with no delay
			job.schedule();
		}
	}

	/**
	 * Get the QuotaPolicy
	 * @return - The quota policy
	 */
	public QuotaPolicy getQuotaPolicy() {
		return _quotaPolicy;
	}

	/**
	 * Set the QuotaPolicy
	 * @param quotaPolicy - The quota policy to set
	 */
	public void setQuotaPolicy(QuotaPolicy quotaPolicy) {
		_quotaPolicy = quotaPolicy;
	}
	
	public int getLeftMargin() {
		return LEFT_MARGIN;
	}

	public int getTopMargin() {
		return TOP_MARGIN;
	}

	public float getWarningThreshold() {
		return _warningThreshold;
	}

	public void setWarningThreshold(float warningThreshold) {
		_warningThreshold = warningThreshold;
	}

	public String getServerName() {
		return _serverName;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
	}

	public float getCurrentUsage() {
		return _currentUsage;
	}

	public void setCurrentUsage(float currentUsage) {
		_currentUsage = currentUsage;
	}

	public float getQuotaLimit() {
		return _quotaLimit;
	}

	public void setQuotaLimit(float quotaLimit) {
		_quotaLimit = quotaLimit;
	}

	public String getDbUrl() {
		return _dbUrl;
	}

	public void setDbUrl(String dbUrl) {
		_dbUrl = dbUrl;
	}

	public int getShoulderRoom() {
		return SHOULDER_ROOM;
	}

	public int rightMargin() {
		return RIGHT_MARGIN;
	}

	public QuotaContrib getQuotaContrib() {
		return _quotaContrib;
	}

	public void setQuotaContrib(QuotaContrib quotaContrib) {
		_quotaContrib = quotaContrib;
	}

	public QuotaDisplay getQuotaDisplay() {
		return _quotaDisplay;
	}

	public void setQuotaDisplay(QuotaDisplay quotaDisplay) {
		_quotaDisplay = quotaDisplay;
	}

	/**
	 * 
	 * @return true when _serverName is "" or null, false otherwise.
	 */
	public boolean isLocal() {
		boolean local = true;

		if ((_serverName != null) &&
				(!_serverName.equalsIgnoreCase(""))) {
			local = false;
		}
		return local;
	}

	public QuotaMethod getQuotaMethod() {
		return _quotaMethod;
	}

	public void setQuotaMethod(QuotaMethod quotaMethod) {
		_quotaMethod = quotaMethod;
	}
	
	/**
	 * Unlike updateAllSettings, this does not change the display type or the initialized flag. It
	 * only copies values.
	 */
	public void setMailQuota(MailQuota mailQuota) {
		
		setQuotaMethod(mailQuota.getQuotaMethod());
					
		if (mailQuota.getQuotaMethod() == QuotaMethod.SPACE_USED) {
			setCurrentUsage(mailQuota.getCurrentSize().getCurrentUsage());
		} 
		else if (mailQuota.getQuotaMethod() == QuotaMethod.FILE_SIZE) {
			setCurrentUsage(mailQuota.getCurrentSize().getFileSize());
		}
		setQuotaLimit(mailQuota.getQuotaSize());
		if (mailQuota.getQuotaWarningThreshold() <= 0) 
			setWarningThreshold(mailQuota.getQuotaSize());
		else
		setWarningThreshold(mailQuota.getQuotaWarningThreshold());
		// Use the common part of the server name when it can be parsed //
		Name name = null;
		try {
			// If the name cannot be parsed, the raw server name is kept instead of its common
			// part.
			name = new Name(mailQuota.getServerName());
		} catch (NameSyntaxException e) {
			if (QuotaContrib.getLOGGER().isLoggable(Level.INFO)) {
				LogRecord logRecord = new LogRecord(Level.INFO, "err.quotaservice.getservername.serviceexception"); //$NON-NLS-1$
				logRecord.setLoggerName(QuotaContrib.getLOGGER().getName());
				logRecord.setResourceBundle(QuotaContrib.getLOGGER().getResourceBundle());
				logRecord.setResourceBundleName(QuotaContrib.getLOGGER().getResourceBundleName());
				logRecord.setThrown(e);
				QuotaContrib.getLOGGER().log(logRecord);
			}
		}
		setServerName((name != null ? name.getCommon() : mailQuota.getServerName()));		
	}
	
	/**
	 * Reset the Init state of the Quota.
	 */
	public void reset() {
		// reset clears the quota values, drops the service and hides the widget. _dbUrl, the
		// policy and the colors are kept.
		resetInitialized();
		_currentUsage = 0;
		_quotaLimit = 0;
		_warningThreshold = 0;
		_serverName = null;
		_quotaMethod = null;
		_quotaService = null;
		_displayType = QuotaDisplayType.NONE;
		removeMenuItem();
		removeStoreChangeListener();
		removeTimerFacility();
	}

	/**
	 * Reset the initialized flag for this Quota
	 */
	private void resetInitialized() {
		_initialized = false;
	}
	
	private void removeTimerFacility() {
		if (_timer != null) {
			if (QuotaContrib.isTracking() ) 
				QuotaContrib.debugln("Cancelling quota timer");

			_timer.cancel();
			_timer = null;
		}
	}

	public Color getBackgroundNormalColor() {
		if (_backgroundNormalColor == null) {
			// Each color is created on the current display the first time it is needed, which is
			// during painting on the UI thread, and is reused afterwards.
			_backgroundNormalColor = new Color(Display.getCurrent(), _mercuryNormalBackgroundRGB);
		}
		return _backgroundNormalColor;
	}

	public Color getBackgroundWarningColor() {
		if (_backgroundWarningColor == null) {
			_backgroundWarningColor = new Color(Display.getCurrent(), _mercuryWarningBackgroundRGB);
		}
		return _backgroundWarningColor;
	}

	public Color getBackgroundExceededColor() {
		if (_backgroundExceededColor == null) {
			_backgroundExceededColor = new Color(Display.getCurrent(), _mercuryExceededBackgroundRGB);
		}
		return _backgroundExceededColor;
	}
	
	public Color getForegroundNormalColor() {
		if (_foregroundNormalColor == null) {
			_foregroundNormalColor = new Color(Display.getCurrent(), _mercuryNormalForegroundRGB);
		}
		return _foregroundNormalColor;
	}

	public Color getForegroundWarningColor() {
		if (_foregroundWarningColor == null) {
			_foregroundWarningColor = new Color(Display.getCurrent(), _mercuryWarningForegroundRGB);
		}
		return _foregroundWarningColor;
	}

	public Color getForegroundExceededColor() {
		if (_foregroundExceededColor == null) {
			_foregroundExceededColor = new Color(Display.getCurrent(), _mercuryExceededForegroundRGB);
		}
		return _foregroundExceededColor;
	}

	public Color getOuterEdgeColor() {
		if (_outerEdgeColor == null) {
			_outerEdgeColor = new Color(Display.getCurrent(), _outerEdgeRGB);
		}
		return _outerEdgeColor;
	}
	/**
	 * @return the _displayType
	 */
	public QuotaDisplayType getDisplayType() {
	    return _displayType;
	}

	/**
	 * @param type the _displayType to set
	 */
	public void setDisplayType(QuotaDisplayType type) {
	    _displayType = type;
	}

	public void setPoint(Point _point) {
		this._point = _point;
	}

	public boolean getHasFocus() {
		return _hasFocus;
	}

	public void setHasFocus(boolean focus) {
		_hasFocus = focus;
	}

	/**
	 * A color supplied here sets its CSS flag, so thermoDispose leaves it alone. A missing style
	 * entry stores null and clears the flag, and the getter then recreates the default color.
	 */
	public void setStyles(StyledElement element, Map styles) {
		if (styles != null) {
			//Check if we're setting the styles for the mercury changes
			if (element.getParentElement() != null && 
				element.getParentElement().getElementName().equals(Thermometer.THERMOMETER) &&
				element.getParentElement().getParentElement() != null && 
				element.getParentElement().getParentElement().getElementName().equals(Thermometer.QUOTA) &&
				element.getElementName() != null) {
				if (element.getElementName().equals(Thermometer.MERCURY_WARNING)) {
					_foregroundWarningColor = (Color) styles.get("COLOR_PROPERTY");
					_isCssFgWarningColor = _foregroundWarningColor != null;
					_backgroundWarningColor = (Color) styles.get("BACKGROUND_COLOR_PROPERTY");
					_isCssBgWarningColor = _backgroundWarningColor != null;
				}
				else if (element.getElementName().equals(Thermometer.MERCURY_EXCEEDED)) {
					_foregroundExceededColor = (Color) styles.get("COLOR_PROPERTY");
					_isCssFgExceededColor = _foregroundExceededColor != null;
					_backgroundExceededColor = (Color) styles.get("BACKGROUND_COLOR_PROPERTY");
					_isCssBgExceededColor = _backgroundExceededColor != null;
				}					
			}		


			// The thermometer element under quota supplies the normal mercury colors, and its top
			// border color supplies the outer edge.
			if (element.getParentElement() != null && 
			   element.getParentElement().getElementName().equals(Thermometer.QUOTA) &&
			   element.getElementName().equals(Thermometer.THERMOMETER)) {
				_foregroundNormalColor = (Color)styles.get("COLOR_PROPERTY");
				_isCssFgNormalColor = _foregroundNormalColor != null;
				_backgroundNormalColor = (Color) styles.get("BACKGROUND_COLOR_PROPERTY");
				_isCssBgNormalColor = _backgroundNormalColor != null;
				_outerEdgeColor = (Color) styles.get("TOP_BORDER_COLOR_PROPERTY");
				_isCssOuterEdgeColor = _outerEdgeColor != null;
			}
		}
	}

	/**
	 * Only the thermometer element and its two mercury children are returned. Their parent chain
	 * still reaches the quota element, which is the chain setStyles checks.
	 */
	public StyledElement[] getStyledElements() {
		String elementClass = DefaultStyledElement.getElementClassFromWidget(this); 
		String elementId = DefaultStyledElement.getElementIdFromWidget(this);
		com.ibm.workplace.ui.widgets.skins.DefaultStyledElement quotaElement = new com.ibm.workplace.ui.widgets.skins.DefaultStyledElement(Thermometer.QUOTA, null, null, "normal", elementId, this, this);
		com.ibm.workplace.ui.widgets.skins.DefaultStyledElement thermometerElement = new com.ibm.workplace.ui.widgets.skins.DefaultStyledElement(quotaElement, Thermometer.THERMOMETER, null, elementClass, "normal", elementId, this, this);
		com.ibm.workplace.ui.widgets.skins.DefaultStyledElement mercuryWarningElement = new com.ibm.workplace.ui.widgets.skins.DefaultStyledElement(thermometerElement, Thermometer.MERCURY_WARNING, null, elementClass, "normal", elementId, this, this);
		com.ibm.workplace.ui.widgets.skins.DefaultStyledElement mercuryExceededElement = new com.ibm.workplace.ui.widgets.skins.DefaultStyledElement(thermometerElement, Thermometer.MERCURY_EXCEEDED, null, elementClass, "normal", elementId, this, this);
		return new StyledElement [] {thermometerElement, mercuryWarningElement, mercuryExceededElement};
	}

	public void setNative(boolean isNative) {}
}
