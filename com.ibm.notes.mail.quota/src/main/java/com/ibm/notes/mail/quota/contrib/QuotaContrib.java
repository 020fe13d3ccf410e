/*
 * Builds a thermometer control that shows mail quota in a view and links it to a QuotaDisplay, a
 * QuotaPolicy, a hover skin and a hover popup. createControl creates those objects, and load
 * relies on them. load reads the view's database URL and show-quota flag and checks a cached
 * managed-settings suppression policy. It then either resets the thermometer and configures it
 * with a new hover handler, or removes the contribution's column from the parent grid. The static
 * debugln and isTracking methods give FINEST-level or console tracing that the package's other
 * classes share.
 */
package com.ibm.notes.mail.quota.contrib;

import com.ibm.notes.mail.quota.services.QuotaPolicy;
import com.ibm.notes.mail.quota.widget.QuotaDisplay;
import com.ibm.notes.mail.quota.widget.QuotaDisplayType;
import com.ibm.notes.mail.quota.widget.Thermometer;
import com.ibm.notes.mail.quota.widget.ThermometerHHPainter;
import com.ibm.notes.mail.quota.widget.ThermometerHoverSkin;
import com.ibm.rcp.contentSpots.AbstractContextSpotContrib;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.workplace.ui.widgets.hoverhandler.HoverHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleControlListener;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class QuotaContrib extends AbstractContextSpotContrib {

	/**
	 * The composite passed to createControl, given a one-column grid holding the thermometer.
	 * removeContributor shrinks the grid of this composite's parent.
	 */
	private Composite _parent;
	private Thermometer _thermometer;
	/**
	 * Recreated on each load that shows quota. It is disposed by reInitializeObjects and when the
	 * parent is disposed.
	 */
	private HoverHandler _hoverHandler;
    private String _docStoreUrl = null;			// doc store URL of the selected account
    private boolean _showQuota = false; 		// flag that show "show Quota" is checked at the account
    private QuotaPolicy _quotaPolicy = null;	// QuotaPolicy used for thermometer & tooltip info
    private ThermometerHoverSkin _thermometerHoverSkin = null;	
    private ThermometerHHPainter _thermometerHHPainter = null;
	
    /**
     * Keys read from the persistentSettings map in load.
     */
    private static final String VIEWPART_DB_URL_NAME ="com.ibm.rcp.csiviews.viewpart.dburl"; //$NON-NLS-N$
	private static final String VIEWPART_SHOWQUOTA = "com.ibm.rcp.showquota"; //$NON-NLS-N$
	/**
	 * Preference key and node looked up in the managed settings by isQuotaUISuppressed.
	 */
	private static final String SUPPRESS_QUOTA_UI = "SUPPRESS_QUOTA_UI";
	private static final String DESKTOP_SETS = "com.ibm.notes.desktopsets";
	private static final String TRUE_VALUE = "true";
	private static final String ONE_VALUE = "1";
	/**
	 * Static cache that stays null until the first isQuotaUISuppressed call. After that, every
	 * instance reuses the first answer.
	 */
	private static Boolean _isQuotaSuppressed = null;	//Value in desktopsets - cache
	
	/**
	 * Used as the grid's marginWidth, so the same margin applies on both sides.
	 */
	private static final int RIGHT_MARGIN = 2;
	
	/**
	 * The logger is named after Thermometer, so that logger's FINEST setting also controls tracing
	 * here.
	 */
	private final static Logger LOGGER = Logger.getLogger(Thermometer.class.getName(), "com.ibm.notes.mail.quota.quota"); //$NON-NLS-1$
	/**
	 * Static flag that is set each time createControl runs. Until then it is false, so debugln
	 * logs nothing.
	 */
	private static boolean _loggerFinest;
	private static boolean _debugging = false;
	private QuotaDisplay _quotaDisplay;
	private boolean _isBidi = false;
	/**
	 * Ensures removeContributor lowers the column count at most once.
	 */
	private boolean _removed = false;
	
	@Override
	public Control createControl(Composite parent) {
		_parent = parent;
		// The level is sampled here, so a later change to the logging level is not seen until
		// createControl runs again.
		_loggerFinest = LOGGER.isLoggable(Level.FINEST);
		if(isTracking())
			debugln("entering QuotaContrib createControl"); //$NON-NLS-1$
		
		//Listener so that when the view tab is resized the thermometer can be accordingly adjusted.
		_parent.addControlListener(new ControlListener() {
			
			@Override
			public void controlMoved(ControlEvent e) {
				
			}
			
			@Override
			public void controlResized(ControlEvent e) {
				if(e.getSource() instanceof Composite) {
					Composite composite = (Composite) e.getSource();
					// Available width is the composite width minus the thermometer's right margin,
					// capped at its default width. For example, width 150, margin 10 and default
					// 200 give setWidth(140). If the margin is at least the width, the width is
					// left unchanged but the thermometer still redraws.
					int widthWindow = composite.getBounds().width;
					widthWindow = widthWindow - _thermometer.rightMargin();
					if(_thermometer != null && !_thermometer.isDisposed() && widthWindow > 0) {
						_thermometer.setWidth(Math.min(widthWindow, _thermometer.getDefaultWidth()));
					}
					_thermometer.redraw();
				}
			}
		});
		// Remember whether the view has right to left orientation.
		_isBidi = (SWT.RIGHT_TO_LEFT == (_parent.getStyle() & SWT.RIGHT_TO_LEFT));
		_parent = parent;
		// The parent's grid is set before the thermometer is created, so the thermometer's
		// GridData is interpreted by that grid.
		setLayoutOnParent();
		//Create the thermometer
		createThermometer();
		// The display and thermometer are then linked both ways, which lets either one reach the
		// other.
		_quotaDisplay = new QuotaDisplay(parent, _parent.getStyle(), this);
		// This is a class that manages the background and foreground of the thermometer as it changes colors and is
		// customized for the hoverHandler.
		_thermometerHoverSkin = new ThermometerHoverSkin(_thermometer, parent.getStyle());
		_thermometer.setDisplayType(QuotaDisplayType.NONE);
		_thermometer.setQuotaDisplay(_quotaDisplay);
		_quotaDisplay.setThermometer(_thermometer);
		// Accessibility listeners go on the parent's parent and query the thermometer each time
		// they are asked.
		addAccessibleInformation(parent.getParent());
		// One policy instance is shared by the thermometer and, later, the hover painter.
		_quotaPolicy = new QuotaPolicy();
		_thermometer.setQuotaPolicy(_quotaPolicy);
		if(isTracking())
			debugln("exiting QuotaContrib createControl"); //$NON-NLS-1$
		return _thermometer;
	}

	/**
	 * Name, description and value are read from the thermometer on each query; description and
	 * value both use getAccessibleText(true). A null value leaves e.result as it was, and the
	 * empty handlers keep the platform defaults.
	 */
	private void addAccessibleInformation(Composite parent) {
		 Accessible accessible = parent.getAccessible();
	     accessible.addAccessibleListener(new AccessibleAdapter() {
	            public void getName(AccessibleEvent e) {
	                String value = _thermometer.getAccessibleName();
	                if (value != null) e.result = value;
	            }
	            public void getDescription(AccessibleEvent e) {
	                String value = _thermometer.getAccessibleText(true);
	                if (value != null) e.result = value;
	            }
	        });
	     accessible.addAccessibleControlListener(new AccessibleControlListener() {
	            public void getChild(AccessibleControlEvent e) {
	            }
	            public void getChildAtPoint(AccessibleControlEvent e) {
	            }
	            public void getChildCount(AccessibleControlEvent e) {
	            }
	            public void getChildren(AccessibleControlEvent e) {
	            }
	            public void getDefaultAction(AccessibleControlEvent e) {
	            }
	            public void getFocus(AccessibleControlEvent e) {
	            }
	            public void getLocation(AccessibleControlEvent e) {
	            }
	            public void getRole(AccessibleControlEvent e) {
	            	e.detail = _thermometer.getAccessibleRole();
	            }
	            public void getSelection(AccessibleControlEvent e) {
	            }
	            public void getState(AccessibleControlEvent e) {
	            }
	            public void getValue(AccessibleControlEvent e) {
	                String value = _thermometer.getAccessibleText(true);
	                if (value != null) e.result = value;
	            }
	        });
	}

	/**
	 * Create the thermometer and bind it to the grid layout. 
	 */
	private void createThermometer() {
		_thermometer = new Thermometer(_parent, SWT.NONE);
		
		GridData gdThermometer = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		// Setting doit to true lets traversal keys move focus on instead of being held by the
		// thermometer.
		_thermometer.addTraverseListener(new TraverseListener() {
			
			public void keyTraversed(TraverseEvent e) {
				e.doit = true;
				
			}
		});
		// Tracks focus on the thermometer and repaints, so it can draw its focused state.
		_thermometer.addFocusListener(new FocusListener(){
			
		    public void focusGained(FocusEvent  e) {
		    	_thermometer.setHasFocus(true);
		    	_thermometer.redraw();
		    }
		    public void focusLost(FocusEvent  e) {
		    	_thermometer.setHasFocus(false);
		    	_thermometer.redraw();
		    }
		});
		gdThermometer.grabExcessHorizontalSpace = true;
		// The preferred width is 50, but grabExcessHorizontalSpace lets the grid give it more
		// room.
		gdThermometer.widthHint = 50;
		gdThermometer.horizontalAlignment = SWT.END; // bidi support
		_thermometer.setLayoutData(gdThermometer);
	}
		
	//Add a grid layout so the thermometer is placed and sized accordingly.
	private void setLayoutOnParent() {
		// The parent fills horizontally with a preferred width of 100. All grid margins are 0
		// except marginWidth, which is RIGHT_MARGIN.
		GridData gdParent = new GridData(GridData.FILL_HORIZONTAL);
		gdParent.grabExcessHorizontalSpace = true;
		gdParent.widthHint = 100;
		GridLayout gridlayout = new GridLayout();
		gridlayout.numColumns = 1;
		gridlayout.marginBottom = 0;
		gridlayout.marginLeft = 0;
		gridlayout.marginRight = 0;
		gridlayout.marginHeight = 0;
		gridlayout.marginWidth = RIGHT_MARGIN;		
	    _parent.setLayout(gridlayout);
	    _parent.setLayoutData(gdParent);
	}

	
	@Override
	/**
	 * Loads the view settings and either initializes the thermometer or removes the contributor.
	 */
	public void load(Map persistentSettings) {
		if(isTracking())
			debugln("entering QuotaContrib load"); //$NON-NLS-1$
		Object value;
		// Get the view part url from the view settings
		value = persistentSettings.get(VIEWPART_DB_URL_NAME);
		if (value instanceof String) {
			_docStoreUrl = (String)value;
		} 
		// Get the show quota option from the view settings
		value = persistentSettings.get(VIEWPART_SHOWQUOTA);
		// Only the string "true", in any case, turns the flag on. A missing value keeps the
		// previous flag, which starts as false.
		if (null != value && (value instanceof String)) {
			_showQuota = ((String)value).equalsIgnoreCase("true"); //$NON-NLS-1$
		}
		
		//Show the QuotaContrib if Quota is not suppressed
		if ( _showQuota ) {
			// The suppression policy is checked only when the view asks to show quota.
			_showQuota = !isQuotaUISuppressed();
		}

		// The thermometer is shown only if all three hold: the view wants quota and it is not
		// suppressed, createControl has built the display, and the policy allows mail quota.
		if ( _showQuota && null != _quotaDisplay && _quotaPolicy.isShowMailQuota()) {
			if(isTracking())
				debugln("QuotaContrib loading thermometer"); //$NON-NLS-1$
			// The old painter and handler are disposed before new ones are built, so repeated
			// loads replace them rather than stacking them.
			reInitializeObjects();
			_thermometer.setDbUrl(_docStoreUrl);
			_thermometer.setQuotaContrib(this);
			_thermometer.updateAllSettings();
			initializeThermometerHoverHandler();
		}
		else {
			if(isTracking()) {
				debugln("QuotaContrib NOT loading thermometer"); //$NON-NLS-1$
				debugln("QuotaContrib _showQuota: " +_showQuota); //$NON-NLS-1$
				debugln("QuotaContrib _quotaDisplay: " +_quotaDisplay); //$NON-NLS-1$
				debugln("QuotaContrib _quotaPolicy.isShowMailQuota(): " +_quotaPolicy.isShowMailQuota()); //$NON-NLS-1$
			}

			removeContributor();
		}

		//Debug code for quota.
		if(isTracking())
			debugln("exiting QuotaContrib load"); //$NON-NLS-1$
	}

	//Takes the contributor's column out of the parent's grid layout, once.
	public void removeContributor(){
		// This runs only while the parent and grandparent exist and are not disposed, and only for
		// a grid with more than one column. For example, 3 columns become 2. With one column
		// nothing changes and _removed stays false, so a later call tries again.
		if (!_removed &&  null != _parent && !_parent.isDisposed() && null != _parent.getParent() && !_parent.getParent().isDisposed()) {
			Layout layout = _parent.getParent().getLayout();
			if (layout instanceof GridLayout) {
				GridLayout gLayout = (GridLayout) layout;
				if (gLayout.numColumns > 1) {
					--gLayout.numColumns;
					_removed = true;
					// Repaint the view with the new layout.
					_parent.getParent().redraw();
				}
			}
		}
	}

	/**
	 * Reset the thermometer and dispose of the hover painter and the hover handler.
	 */
	private void reInitializeObjects() {
		//Set all the UI elements of the thermometer back to their initial settings.
    	_thermometer.reset();

		// The hover skin is deliberately kept, because initializeThermometerHoverHandler reuses it
		// for the new painter.
		if(null != _thermometerHHPainter) {
			_thermometerHHPainter.dispose();
			_thermometerHHPainter = null;
		}			

    	if(null != _hoverHandler) {
        	_hoverHandler.dispose();
        	_hoverHandler = null;
    	}			
	}

	/**
	 * Creates a new thermometer hover handler to show the hover popup.
	 */
	public void initializeThermometerHoverHandler(){
		TextLayout layout = new TextLayout(_thermometer.getDisplay());
		// The painter is created before the handler, then given the handler's tip canvas, because
		// each needs the other.
		_thermometerHHPainter = new ThermometerHHPainter(_parent, _thermometer, _quotaPolicy, _thermometerHoverSkin);
		_hoverHandler = new HoverHandler(_thermometer, _isBidi, layout, _thermometerHHPainter);
		_thermometerHHPainter.setTipCanvas(_hoverHandler.getTipCanvas());
		// Each call adds another dispose listener; the null checks make the later ones do nothing
		// once the fields are cleared.
		_parent.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if(null != _thermometerHoverSkin) {
					_thermometerHoverSkin.dispose();
					_thermometerHoverSkin = null;
				}
				if(null != _thermometerHHPainter) {
					_thermometerHHPainter.dispose();
					_thermometerHHPainter = null;
				}
				if(null != _hoverHandler) {
		        	_hoverHandler.dispose();
		        	_hoverHandler = null;
		    	}			
			}
		});	
	}
	
	@Override
	public void save(Map transientSettings) {
		
	}

	/**
	 * Logs at FINEST only if the flag sampled in createControl was true, and also prints to the
	 * console when _debugging is set.
	 */
	public static void debugln(String msg) {
		if (_loggerFinest)
			LOGGER.finest(msg);
		if (_debugging) {
			System.out.println(msg);
		}
	}
	
	/**
	 * Callers check this first, so debug strings are built only when tracing is on.
	 */
	public static boolean isTracking() {
		 return _loggerFinest || _debugging;
	}

	public static Logger getLOGGER() {
		return LOGGER;
	}

	public HoverHandler getHoverHandler() {
		return _hoverHandler;
	}

	public ThermometerHoverSkin getThermometerHoverSkin() {
		return _thermometerHoverSkin;
	}
	
	public Composite getParent() {
		return _parent;
	}
	
	/**
	 * Reads SUPPRESS_QUOTA_UI from the desktop-sets node of the managed settings. "true" or "1",
	 * in any case, means suppressed. A missing key yields "", which means not suppressed.
	 */
	public static boolean isQuotaUISuppressed() {
		if(_isQuotaSuppressed == null) {
			boolean isSuppressed = false;
			String suppressQuota = null;
			ManagedSettingsScope mgdSettings = new ManagedSettingsScope();

			if (mgdSettings != null) {
				// Get the node
				IEclipsePreferences node = mgdSettings.getNode(DESKTOP_SETS);
				if(node != null) {
					// Get the value of the policy setting
					suppressQuota = node.get(SUPPRESS_QUOTA_UI, "");

					if(suppressQuota != null) {
						isSuppressed = suppressQuota.equalsIgnoreCase(TRUE_VALUE) || suppressQuota.equalsIgnoreCase(ONE_VALUE); 			
					}
				}
			}
			// The answer is cached, so later changes to the policy are not seen.
			_isQuotaSuppressed = new Boolean(isSuppressed);
		}
		return _isQuotaSuppressed;
	}
}
