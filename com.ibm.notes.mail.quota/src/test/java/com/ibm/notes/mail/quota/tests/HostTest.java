/*
 * Checks how the thermometer sits in the host mail view's header and how it takes and loses
 * keyboard focus. Each test opens the view through MailViews on a fresh database folder with a
 * quota of 100, a threshold of 80 and a 10 KB document. The header is a grid whose first child is
 * a title label and whose second is a composite spot that parents both the thermometer and its
 * quota contributor.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.mail.quota.QuotaPlugin;
import com.ibm.notes.mail.quota.widget.QuotaDisplayType;
import com.ibm.notes.mail.quota.widget.Thermometer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

import quota.testing.WorkbenchRunner;

@RunWith(WorkbenchRunner.class)
public class HostTest {

	@Test
	public void mailViewHeaderHoldsTheThermometerOfTheActivePlugin() throws Exception {
		String url = MailViews.url(MailViews.database("server=CN=Mail01/O=Acme\nquotaSize=100\nwarningThreshold=80\n", 10));
		Thermometer thermometer = MailViews.open(url, "true");

		Composite header = MailViews.header(thermometer);
		assertTrue(header.getChildren()[0] instanceof Label);
		Composite spot = (Composite) header.getChildren()[1];
		assertSame(spot, thermometer.getParent());
		assertSame(spot, thermometer.getQuotaContrib().getParent());
		// Two columns: the title and the quota spot; when the contributor removes itself the count
		// drops to one.
		assertEquals(2, MailViews.columns(thermometer));
		assertEquals(QuotaDisplayType.DISPLAY_THERMOMETER, thermometer.getDisplayType());
		// ACTIVE shows the plug-in was started, not only resolved.
		assertEquals(Bundle.ACTIVE, QuotaPlugin.getDefault().getBundle().getState());
	}

	@Test
	public void activatingTheMailViewGivesTheThermometerFocusUntilAnotherControlTakesIt() throws Exception {
		// The window is made active first, as a user's is, and its activation events are let through: on each,
		// SWT gives the saved focus control setFocus again, which the thermometer hands on to its hover skin.
		Shell window = MailViews.window().getShell();
		window.forceActive();
		// The view is opened only once the window is really active, so the focus handling runs on
		// a live activation.
		MailViews.waitFor(() -> window.getDisplay().getActiveShell() == window);
		MailViews.pump(500);
		String url = MailViews.url(MailViews.database("server=CN=Mail01/O=Acme\nquotaSize=100\nwarningThreshold=80\n", 10));
		Thermometer thermometer = MailViews.open(url, "true");
		// waitFor pumps events, letting the activation that hands focus to the thermometer be
		// processed.
		MailViews.waitFor(thermometer::getHasFocus);

		// Any focusable control in the same header will do; disposing it in finally keeps it out
		// of the header even if the wait times out.
		Text other = new Text(MailViews.header(thermometer), SWT.NONE);
		try {
			other.setFocus();
			MailViews.waitFor(() -> !thermometer.getHasFocus());
		} finally {
			other.dispose();
		}
	}
}
