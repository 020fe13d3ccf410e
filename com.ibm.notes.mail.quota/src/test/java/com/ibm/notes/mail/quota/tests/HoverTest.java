/*
 * Drives the thermometer's hover popup: a synthetic MouseHover opens the tip shell owned by the
 * contributor's hover handler, and the tests then read its size, contents, accessibility listeners
 * and cursor. Databases are built from QUOTA, with the single document sized usedMB * 1024
 * kilobytes, so usage and quota read in MB in the popup text. Policy preferences that some tests
 * put in DefaultScope are cleared after each test through PolicyTest.resetPolicy.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.mail.quota.widget.Thermometer;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** The quota popup that hovering the thermometer in the host's mail view opens. */
@RunWith(WorkbenchRunner.class)
public class HoverTest {
	/**
	 * 102400 = 100 * 1024 and 81920 = 80 * 1024, so the popup reads a 100 MB quota and an 80 MB
	 * threshold.
	 */
	static final String QUOTA = MailServerTest.SERVER + "quotaSize=102400\nwarningThreshold=81920\n";

	@After
	public void clearPolicy() throws Exception {
		PolicyTest.resetPolicy();
	}

	static Thermometer open(String properties, int usedMB) throws Exception {
		return MailViews.open(url(properties, usedMB), "true");
	}

	/** A server database with a quota of 100 MB, a threshold of 80 MB and usedMB in use. */
	static String url(int usedMB) throws Exception {
		return url(QUOTA, usedMB);
	}

	static String url(String properties, int usedMB) throws Exception {
		// MailViews.database sizes its document in kilobytes, so usedMB is scaled: 60 becomes
		// 61440 KB, shown as 60 MB.
		return MailViews.url(MailViews.database(properties, usedMB * 1024));
	}

	/** Hovers the thermometer and answers the tip shell that opened. */
	static Shell hover(Thermometer thermometer) {
		Event event = new Event();
		event.x = 5;
		event.y = 5;
		thermometer.notifyListeners(SWT.MouseHover, event);
		Shell tip = thermometer.getQuotaContrib().getHoverHandler().getTipCanvas().getShell();
		assertTrue(tip.isVisible());
		// Pumping lets the tip's queued layout and paint run before callers read its size.
		MailViews.pump(100);
		return tip;
	}

	@Test
	public void popupShowsTheQuotaAndClosesWhenThePointerLeaves() throws Exception {
		Thermometer thermometer = open(QUOTA, 60);
		Shell tip = hover(thermometer);
		assertEquals("Mail Quota\n60 MB of 100 MB\nMail server: Mail01\n", thermometer.getAccessibleText());
		// The size is bounded only from below, so layout details may change without failing this.
		assertTrue(tip.getSize().x > 116 && tip.getSize().y > 50);
		assertTrue(tip.getChildren()[0] instanceof Canvas);
		assertTrue(((Canvas) tip.getChildren()[0]).getChildren()[0] instanceof Thermometer);
		Canvas canvas = (Canvas) tip.getChildren()[0];
		// Repeated redraws check that painting does not add an accessible listener on each pass:
		// the count read below must stay at one.
		for (int i = 0; i < 3; i++) {
			canvas.redraw();
			MailViews.pump(100);
		}
		// Accessible keeps its listeners in a private field, so reflection is used to count them.
		Field listeners = Accessible.class.getDeclaredField("accessibleListeners");
		listeners.setAccessible(true);
		assertEquals(1, ((List<?>) listeners.get(canvas.getAccessible())).size());

		// The real pointer is moved to a corner first, so it is outside the thermometer when
		// MouseExit is handled.
		thermometer.getDisplay().setCursorLocation(0, 0);
		thermometer.notifyListeners(SWT.MouseExit, new Event());
		MailViews.waitFor(() -> !tip.isVisible());
		// Closing the popup also disposes the thermometer it held, leaving the canvas with no
		// children.
		assertEquals(0, ((Canvas) tip.getChildren()[0]).getChildren().length);
	}

	@Test
	public void warningAndExceededAddTheAdvice() throws Exception {
		Point normal = hover(open(QUOTA, 60)).getSize();
		Thermometer warning = open(QUOTA, 85);
		Point warned = hover(warning).getSize();
		assertTrue(warning.getAccessibleText().contains("Warning\nMail server: Mail01\nYour mail database is close"));
		assertFalse(warning.getAccessibleText().contains("compacted"));
		// The popup grows with each band: the warning advice makes it taller than normal, and the
		// exceeded text taller still.
		assertTrue(warned.y > normal.y);

		// FILE_SIZE is set only here, and the exceeded text is expected to end with the sentence
		// about compaction.
		Thermometer exceeded = open(QUOTA + "quotaMethod=FILE_SIZE\n", 100);
		Point over = hover(exceeded).getSize();
		assertTrue(exceeded.getAccessibleText().contains("Exceeded\n"));
		assertTrue(exceeded.getAccessibleText().endsWith("after it has been compacted."));
		assertTrue(over.y > warned.y);
	}

	@Test
	public void pointerTurnsIntoAHandOverALinkOnly() throws Exception {
		// A warning text holding a URL makes part of the popup a link; clearPolicy removes this
		// value after the test.
		DefaultScope.INSTANCE.getNode("com.ibm.notes.desktopsets").put("QUOTAWARNINGTEXT", "Ask at http://help.test/quota today");
		Thermometer thermometer = open(QUOTA, 85);
		Canvas canvas = thermometer.getQuotaContrib().getHoverHandler().getTipCanvas();
		hover(thermometer);
		Cursor hand = canvas.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
		int links = 0;
		int plain = 0;
		// The canvas is sampled every 6 pixels across and 3 down; the hand must appear somewhere
		// but on fewer samples than the plain cursor, so it covers only the link.
		for (int y = 0; y < canvas.getSize().y; y += 3) {
			for (int x = 0; x < canvas.getSize().x; x += 6) {
				Event move = new Event();
				move.x = x;
				move.y = y;
				canvas.notifyListeners(SWT.MouseMove, move);
				// System cursors are shared instances, so comparing by identity is enough.
				if (canvas.getCursor() == hand) {
					links++;
				} else {
					plain++;
				}
			}
		}
		assertTrue(links > 0);
		assertTrue(plain > links);
	}

	@Test
	public void hoverRereadsTheUsageWhenThePolicyAsks() throws Exception {
		DefaultScope.INSTANCE.getNode("com.ibm.notes.mail.quota").putBoolean("RefreshOnHoverForMailQuota", true);
		Thermometer thermometer = open(QUOTA, 60);
		// Zeroing the usage first means only a reread of the 60 MB database can satisfy the wait
		// for 60 * 1024 = 61440.
		thermometer.setCurrentUsage(0);
		hover(thermometer);
		MailViews.waitFor(() -> thermometer.getCurrentUsage() == 60 * 1024);
	}
}
