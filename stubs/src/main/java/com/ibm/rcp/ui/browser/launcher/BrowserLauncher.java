// Stand-in for the host's browser launcher (see README): hands the URL on to the system's default program.
package com.ibm.rcp.ui.browser.launcher;

import org.eclipse.swt.program.Program;

public class BrowserLauncher {
	private static final BrowserLauncher LAUNCHER = new BrowserLauncher();

	public static BrowserLauncher getLauncher() {
		return LAUNCHER;
	}

	public void launchURLasDefault(String url) {
		Program.launch(url);
	}
}
