// Stand-in for the host mail client (see README): one workbench window with a Tools menu and the mail view.
package host.standin;

import com.ibm.rcp.swt.swidgets.StyleService;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class Application implements IApplication {
	/** A styles file for the host's style service (see StyleService). */
	private static final String STYLES = "host.styles";

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			if (System.getProperty(STYLES) != null) {
				display.setData(StyleService.class.getName(), new StyleService(display, System.getProperty(STYLES)));
			}
			int rc = PlatformUI.createAndRunWorkbench(display, new HostWorkbenchAdvisor());
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
