// Stand-in for the host's hover help (see README): a tip shell that opens below the control on hover, sized
// and painted by the painter, and hidden when the pointer has left both the control and the tip.
package com.ibm.workplace.ui.widgets.hoverhandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HoverHandler {
	/** Time the pointer has to get from the control into the tip, or back. */
	private static final int LEAVE_DELAY = 300;

	private final Shell _tip;
	private final Canvas _tipCanvas;
	private final TextLayout _layout;
	private final HoverHandlerPaintListener _painter;
	private Control _control;

	public HoverHandler(Control control, boolean bidi, TextLayout layout, HoverHandlerPaintListener painter) {
		_layout = layout;
		_painter = painter;
		_tip = new Shell(control.getShell(), SWT.NO_TRIM | SWT.ON_TOP | (bidi ? SWT.RIGHT_TO_LEFT : SWT.LEFT_TO_RIGHT));
		_tip.setLayout(new FillLayout());
		_tipCanvas = new Canvas(_tip, SWT.DOUBLE_BUFFERED);
		_tipCanvas.addPaintListener(painter::paintControl);
		_tipCanvas.addListener(SWT.MouseExit, e -> hideLater());
	}

	public Canvas getTipCanvas() {
		return _tipCanvas;
	}

	public void activateHoverHelp(Control control) {
		control.addListener(SWT.MouseHover, e -> show(control, new Point(e.x, e.y)));
		control.addListener(SWT.MouseExit, e -> hideLater());
	}

	private void show(Control control, Point location) {
		if (_tip.isDisposed()) {
			return;
		}
		_control = control;
		_painter.setTipEntry(control, location);
		Point size = _painter.computeSize(control, SWT.DEFAULT, _layout, true);
		Point below = control.toDisplay(0, control.getSize().y);
		_tip.setBounds(below.x, below.y, size.x, size.y);
		if (_painter.needTipShellToShow()) {
			_tip.setVisible(true);
			_tipCanvas.redraw();
		}
	}

	private void hideLater() {
		if (!_tip.isDisposed()) {
			_tip.getDisplay().timerExec(LEAVE_DELAY, this::hideUnlessPointed);
		}
	}

	private void hideUnlessPointed() {
		if (_tip.isDisposed() || !_tip.isVisible()) {
			return;
		}
		Point pointer = _tip.getDisplay().getCursorLocation();
		boolean overControl = false;
		if (_control != null && !_control.isDisposed()) {
			Point origin = _control.toDisplay(0, 0);
			Point size = _control.getSize();
			overControl = new Rectangle(origin.x, origin.y, size.x, size.y).contains(pointer);
		}
		if (!overControl && !_tip.getBounds().contains(pointer)) {
			_tip.setVisible(false);
			_painter.handleMouseExit();
		}
	}

	public void dispose() {
		if (!_tip.isDisposed()) {
			_tip.dispose();
		}
	}
}
