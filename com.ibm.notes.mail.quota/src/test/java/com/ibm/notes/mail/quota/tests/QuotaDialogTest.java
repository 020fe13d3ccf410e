/*
 * Tests of the quota dialog that run inside the OSGi workbench through WorkbenchRunner, so every
 * test method runs on the SWT UI thread. Each case opens a mail view whose thermometer shows as a
 * button, built from properties text written as a database. It then opens the dialog by a
 * synthetic mouse release, by calling displayQuotaInDialog directly or by running the Tools menu
 * action. It checks what MailViews.dialog reports: the title, the message text or the dialog's own
 * thermometer, plus the view's column count after a warning and the Quota Info item as the view is
 * hidden and shown.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.mail.quota.widget.QuotaDialog;
import com.ibm.notes.mail.quota.widget.QuotaDisplayType;
import com.ibm.notes.mail.quota.widget.Thermometer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** The quota dialog, opened from the quota button and from the Tools menu's Quota Info item. */
@RunWith(WorkbenchRunner.class)
public class QuotaDialogTest {
	/**
	 * Compared exactly, leading space included.
	 */
	static final String DIALOG_TITLE = " Mail Quota Information";

	/**
	 * The first test expects the 300 passed here back as the current usage; a thermometer that is
	 * not in button mode fails the calling test at once.
	 */
	static Thermometer button(String properties) throws Exception {
		Thermometer thermometer = MailViews.open(MailViews.url(MailViews.database(properties, 300)), "true");
		assertEquals(QuotaDisplayType.DISPLAY_BUTTON, thermometer.getDisplayType());
		return thermometer;
	}

	/** Paints the button (which places its image), then releases the mouse at x. */
	static void release(Thermometer thermometer, int x) {
		// The 300 ms pump lets the queued paint run before the release, so the caller's x is
		// judged against the image's place.
		thermometer.redraw();
		MailViews.pump(300);
		Event up = new Event();
		up.button = 1;
		up.x = x;
		up.y = 5;
		thermometer.notifyListeners(SWT.MouseUp, up);
	}

	@Test
	public void buttonOpensTheServersQuotaOnlyWhenReleasedOverItsImage() throws Exception {
		Thermometer thermometer = button("mailServer=CN=Home/O=Acme\nquotaSize=1000\nwarningThreshold=200\n");
		// x=0 is the left edge, which is not over the image, so no dialog may appear.
		release(thermometer, 0);
		MailViews.pump(500);
		// Any visible shell whose data is a QuotaDialog would mean the first release opened one.
		for (Shell shell : thermometer.getDisplay().getShells()) {
			assertFalse(shell.isVisible() && shell.getData() instanceof QuotaDialog);
		}
		// Three pixels in from the right edge, for example x=117 on a 120-pixel button, is where
		// the test expects the image to be hit.
		MailViews.Opened opened = MailViews.dialog(() -> release(thermometer, thermometer.getSize().x - 3));
		assertEquals(DIALOG_TITLE, opened.title);
		Thermometer shown = ((QuotaDialog) opened.window).getThermometer();
		assertEquals(300, shown.getCurrentUsage(), 0);
		assertEquals(1000, shown.getQuotaLimit(), 0);
		// Expected as the common part of CN=Home/O=Acme, without its labels or the organization.
		assertEquals("Home", shown.getServerName());
		// Once MailViews.dialog has returned, the dialog's own thermometer is expected to be
		// disposed.
		assertTrue(shown.isDisposed());
		assertTrue(opened.size.y > 100);
	}

	@Test
	public void noServerToAskGivesAWarningBox() throws Exception {
		Thermometer thermometer = button("quotaSize=1000\nwarningThreshold=200\n");
		MailViews.Opened opened = MailViews.dialog(() -> thermometer.getQuotaDisplay().displayQuotaInDialog());
		assertTrue(opened.window instanceof MessageDialog);
		assertEquals("No mail server is available to report the quota of this mail database.", opened.text);
		// The warning leaves both columns, unlike the no-quota case below, where the widget goes.
		assertEquals(2, MailViews.columns(thermometer));
	}

	@Test
	public void noQuotaOnTheServerGivesAWarningBoxAndRemovesTheWidget() throws Exception {
		// A server is named, but there is no quotaSize or warningThreshold.
		Thermometer thermometer = button("mailServer=CN=Home/O=Acme\n");
		MailViews.Opened opened = MailViews.dialog(() -> thermometer.getQuotaDisplay().displayQuotaInDialog());
		assertEquals("There is no quota for this mail database on server Home.", opened.text);
		assertEquals(QuotaDisplayType.NONE, thermometer.getDisplayType());
		// Removing the widget drops the view from two columns to one.
		assertEquals(1, MailViews.columns(thermometer));
	}

	@Test
	public void aFetchThatFailsLetsTheNextRequestThrough() throws Exception {
		String properties = "mailServer=CN=Home/O=Acme\nquotaSize=1000\nwarningThreshold=200\n";
		Thermometer thermometer = button(properties);
		// The database folder is the path part of the thermometer's URL, and its
		// database.properties file is rewritten in place.
		Path file = Path.of(URI.create(thermometer.getDbUrl()).getPath(), "database.properties");
		// The quota is no longer a number, so this request is the failing fetch that the test name
		// refers to.
		Files.writeString(file, properties.replace("1000", "lots"));
		thermometer.getQuotaDisplay().displayQuotaInDialog();
		// Waits for the job named Quota dialog job to end before the good settings return, so the
		// two requests never overlap.
		MailViews.waitForJobs("Quota dialog job");
		Files.writeString(file, properties);
		MailViews.Opened opened = MailViews.dialog(() -> thermometer.getQuotaDisplay().displayQuotaInDialog());
		// The dialog opening here shows that the failed fetch did not block the next request.
		assertEquals(DIALOG_TITLE, opened.title);
	}

	/**
	 * Firing SWT.Show makes the MenuManager refresh its items, as it does before the menu appears;
	 * counting rather than testing for presence also catches a duplicated item.
	 */
	static int quotaInfoItems(MenuManager tools) {
		tools.getMenu().notifyListeners(SWT.Show, new Event());
		int count = 0;
		for (IContributionItem item : tools.getItems()) {
			if (item instanceof ActionContributionItem
					&& "Quota Info".equals(((ActionContributionItem) item).getAction().getText())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void toolsMenuOffersQuotaInfoOnceWhileTheViewIsVisible() throws Exception {
		Thermometer thermometer = MailViews.open(HoverTest.url(60), "true");
		thermometer.redraw();
		MailViews.pump(300);
		MenuManager tools = (MenuManager) ((WorkbenchWindow) MailViews.window()).getMenuBarManager()
				.find("com.ibm.rcp.ui.toolsmenu");
		assertEquals(1, quotaInfoItems(tools));
		// A second show must not add a second item.
		assertEquals(1, quotaInfoItems(tools));

		// a second mail view (with no quota) on top of the first in its stack hides it
		IWorkbenchPage page = MailViews.window().getActivePage();
		IViewPart mail = page.findView(MailViews.VIEW);
		// Cleared before the second view opens, which the test treats as leaving that view with no
		// quota.
		System.clearProperty("com.ibm.rcp.showquota");
		// The secondary id "second" makes a separate instance of the same view, opened into the
		// first one's stack.
		page.showView(MailViews.VIEW, "second", IWorkbenchPage.VIEW_ACTIVATE);
		assertFalse(page.isPartVisible(mail));
		// A hidden quota view contributes no item; activating it again brings exactly one back.
		assertEquals(0, quotaInfoItems(tools));
		page.activate(mail);
		assertEquals(1, quotaInfoItems(tools));

		ActionContributionItem item = null;
		// Keeps the last action item in the menu, which the test then runs as Quota Info.
		for (IContributionItem candidate : tools.getItems()) {
			item = candidate instanceof ActionContributionItem ? (ActionContributionItem) candidate : item;
		}
		// An effectively final copy, needed by the lambda below because item is reassigned in the
		// loop.
		ActionContributionItem quotaInfo = item;
		MailViews.Opened opened = MailViews.dialog(() -> quotaInfo.getAction().run());
		assertEquals(DIALOG_TITLE, opened.title);
		assertNotNull(((QuotaDialog) opened.window).getThermometer());
	}
}
