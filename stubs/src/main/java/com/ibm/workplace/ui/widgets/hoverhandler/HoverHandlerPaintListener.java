// Stand-in for the host's hover help painter type (see README).
package com.ibm.workplace.ui.widgets.hoverhandler;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Widget;

public interface HoverHandlerPaintListener {
	Point computeSize(Widget widget, int wHint, TextLayout textLayout, boolean changed);

	Rectangle getWidgetBounds(Widget widget);

	void handleMouseExit();

	boolean needTipShellToShow();

	Widget setTipEntry(Widget widget, Point location);

	void paintControl(PaintEvent e);
}
