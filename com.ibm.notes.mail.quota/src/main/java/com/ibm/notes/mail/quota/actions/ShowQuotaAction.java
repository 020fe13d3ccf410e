/*
 * Menu action whose label comes from the plug-in bundle. When run, it asks the QuotaDisplay given
 * at construction to open its quota dialog.
 */
package com.ibm.notes.mail.quota.actions;

import com.ibm.notes.mail.quota.QuotaPlugin;
import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.notes.mail.quota.widget.QuotaDisplay;

import org.eclipse.jface.action.Action;

public class ShowQuotaAction extends Action {
	
	/**
	 * The label is resolved once, when the class loads. If the key is missing, getResourceString
	 * returns the key itself.
	 */
	static String _label = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.actions.quotaaction"); //$NON-NLS-1$
	final QuotaDisplay _qDisplay;
	
	public ShowQuotaAction(QuotaDisplay qDisplay) {
		super(_label);
		_qDisplay = qDisplay;
	}
	
	@Override
	public void run() {
		if (QuotaContrib.isTracking()) {
			QuotaContrib.debugln("Running the QuotaInfo action to bring up the dialog."); //$NON-NLS-1$
		}
		_qDisplay.displayQuotaInDialog();
	}
}
