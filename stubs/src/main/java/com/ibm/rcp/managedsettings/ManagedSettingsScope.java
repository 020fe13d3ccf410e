// Stand-in for the host's administrator policy (see README): answered from Eclipse's DefaultScope, which the
// launch's -pluginCustomization file fills.
package com.ibm.rcp.managedsettings;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ManagedSettingsScope {
	public IEclipsePreferences getNode(String qualifier) {
		return DefaultScope.INSTANCE.getNode(qualifier);
	}
}
