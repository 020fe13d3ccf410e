// Stand-in for the host mail client's window (see README): the Tools menu com.ibm.rcp.ui.toolsmenu and the
// perspective holding the mail view.
package host.standin;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class HostWorkbenchAdvisor extends WorkbenchAdvisor {
	public static final String PERSPECTIVE = "host.standin.perspective";
	public static final String MAIL_VIEW = "host.standin.mailView";
	public static final String TOOLS_MENU = "com.ibm.rcp.ui.toolsmenu";

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBars) {
				return new ActionBarAdvisor(actionBars) {
					@Override
					protected void fillMenuBar(IMenuManager menuBar) {
						MenuManager tools = new MenuManager("&Tools", TOOLS_MENU);
						tools.add(ActionFactory.PREFERENCES.create(actionBars.getWindowConfigurer().getWindow()));
						menuBar.add(tools);
					}
				};
			}

			@Override
			public void preWindowOpen() {
				getWindowConfigurer().setInitialSize(new Point(800, 600));
				getWindowConfigurer().setShowCoolBar(false);
				getWindowConfigurer().setTitle("Mail (host stand-in)");
			}
		};
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE;
	}

	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
			layout.addView(MAIL_VIEW, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		}
	}
}
