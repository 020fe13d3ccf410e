/*
 * Shows mail quota details in a JFace dialog that has no button bar and whose whole area is a
 * single canvas drawn by a ThermometerHHPainter. Callers must set the thermometer, quota policy
 * and skin before opening, because createDialogArea builds the painter from those fields. JFace
 * then calls getInitialSize, which asks that painter for its size. At run time the canvas repaints
 * on resize and hands every paint event to the painter, and close disposes the painter before the
 * shell goes away.
 */
package com.ibm.notes.mail.quota.widget;

import com.ibm.notes.mail.quota.QuotaPlugin;
import com.ibm.notes.mail.quota.services.QuotaPolicy;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class QuotaDialog extends Dialog
{
    private static final String SPACE = " "; //$NON-NLS-1$
    /**
     * The initial height adds this many lines of the display's default font height to the height
     * the painter asks for.
     */
    private static final int VERTICAL_SCALAR = 3; // set the quota popup area height to 3 lines

    private Thermometer               _thermometer;
    private QuotaPolicy               _quotaPolicy;
    /**
     * Created in createDialogArea and disposed in close, so it is null before the dialog area
     * exists and after closing.
     */
    private ThermometerHHPainter      _thermometerHHPainter = null;
    private ThermometerHoverSkin      _thermometerHoverSkin = null;
    private Canvas                    _canvas = null;

    public QuotaDialog(Shell parentShell)
    {
        super(parentShell);
    }
    
    /**
     * JFace calls this only from createButtonBar, which is overridden below to return null, so no
     * OK or Cancel buttons are ever made.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    @Override
    public boolean close() {
        if (_thermometerHHPainter != null) {
            _thermometerHHPainter.dispose();
            _thermometerHHPainter = null;
        }
        return super.close();
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // set the dialog title
        getShell().setText(SPACE + QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.dialog")); //$NON-NLS-1$
        
        // create a canvas first
        _canvas = new Canvas(parent, getShellStyle());
        // Redraws the whole canvas on every resize so the painter draws again over the new size.
        _canvas.addControlListener( new ControlListener() {

			public void controlMoved(ControlEvent e) {
				// nothing to do
			}
			
			public void controlResized(ControlEvent e) {				
				_canvas.redraw();
			}
        	
        });
        // add the hover handler to the current canvas
        initializeHoverHandler( _canvas, false );

        //
        // add paint listener here
        _canvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent paintEvent)
            {
                _thermometerHHPainter.paintControl(paintEvent);                
            }
        });
        
        // FILL_BOTH lets the canvas take all of the space in the dialog area.
        _canvas.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        // return the canvas here
        return _canvas;
    }    

    /**
     * Sends the event to the same painter the canvas listener uses, so it only works between
     * createDialogArea and close.
     */
    public void paintControl(PaintEvent paintEvent)
    {
        _thermometerHHPainter.paintControl(paintEvent);
    }

	/**
	 * _canvas must already be assigned when this runs, which is why createDialogArea creates the
	 * canvas before calling it.
	 */
	private void initializeHoverHandler( Composite parent, boolean isNative )
	{
		// initialize a hover handler here
		_thermometerHHPainter = new ThermometerHHPainter( parent, _thermometer, _quotaPolicy, _thermometerHoverSkin );
		_thermometerHHPainter.setLaunchedInDialog(true);
		_thermometerHHPainter.setTipCanvas(_canvas);
	}

    protected Point getInitialSize()
    {
        // The tip entry is set before computeSize so the size is measured for this thermometer.
        // For example, 300x140 from the painter with a 16 pixel font gives 300 by 140 + 3 * 16 =
        // 188.
        _thermometerHHPainter.setTipEntry(_thermometer, new Point(0, 0));
    	Point size = _thermometerHHPainter.computeSize( null, 0, null, false );
    	// adding extra space for the title bar
    	GC gc = new GC(_thermometer.getDisplay());
    	Point newSize = new Point(size.x, size.y + VERTICAL_SCALAR * gc.getFontMetrics().getHeight());
    	// The GC holds a native resource and is used only to read font metrics, so it is released
    	// right away.
    	gc.dispose();
    	
        return newSize;
    }

    @Override
    protected Control createButtonBar(Composite parent)
    {
        // return null so that no button bar is created for a dialog.
        return null;
    }

    public Thermometer getThermometer()
    {
        return _thermometer;
    }

    public void setThermometer(Thermometer thermometer)
    {
        _thermometer = thermometer;
    }
    
    public QuotaPolicy getQuotaPolicy() {
    	return _quotaPolicy;
    }
    
    public void setQuotaPolicy(QuotaPolicy quotaPolicy) {
    	_quotaPolicy = quotaPolicy;
    }

    /**
     * This allows clients to set a hover skin
     * 
     * @param skin
     */
    public void setSkin(ThermometerHoverSkin skin) {
    	_thermometerHoverSkin = skin;
    }

}
