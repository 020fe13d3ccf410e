/*
 * Checks the two switches that hide the quota column, the view's show-quota system property and
 * the ShowMailQuota policy, and how QuotaPolicy reads its preferences and defaults. Policy values
 * are written to DefaultScope nodes, which resetPolicy clears after each test; HoverTest calls
 * resetPolicy for the same reason.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.notes.mail.quota.services.QuotaPolicy;
import com.ibm.notes.mail.quota.widget.QuotaDisplayType;
import com.ibm.notes.mail.quota.widget.Thermometer;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** The view's show-quota setting and the administrator policy (DefaultScope, as -pluginCustomization fills it). */
@RunWith(WorkbenchRunner.class)
public class PolicyTest {
	/**
	 * These nodes are shared across the whole run, so anything put in them stays for later tests
	 * unless cleared.
	 */
	static final IEclipsePreferences QUOTA = DefaultScope.INSTANCE.getNode("com.ibm.notes.mail.quota");
	static final IEclipsePreferences DESKTOP = DefaultScope.INSTANCE.getNode("com.ibm.notes.desktopsets");

	@After
	public void clearPolicy() throws Exception {
		resetPolicy();
	}

	static void resetPolicy() throws Exception {
		QUOTA.clear();
		DESKTOP.clear();
	}

	static String url() throws Exception {
		return MailViews.url(MailViews.database(MailServerTest.SERVER + "quotaSize=100\nwarningThreshold=80\n", 10));
	}

	@Test
	public void showQuotaSettingOtherThanTrueRemovesTheColumn() throws Exception {
		assertFalse(QuotaContrib.isQuotaUISuppressed());
		// null clears the system property, so the setting is absent rather than empty.
		Thermometer missing = MailViews.open(url(), null);
		assertEquals(1, MailViews.columns(missing));
		assertFalse(missing.isInitialized());
		// Only true turns the column on, matched without regard to case: yes removes it, TRUE
		// keeps it.
		assertEquals(1, MailViews.columns(MailViews.open(url(), "yes")));
		assertEquals(QuotaDisplayType.DISPLAY_THERMOMETER, MailViews.open(url(), "TRUE").getDisplayType());
	}

	@Test
	public void showMailQuotaPolicyFalseRemovesTheColumn() throws Exception {
		// The view setting is true here, so the policy alone is what removes the column.
		QUOTA.put("ShowMailQuota", "false");
		Thermometer thermometer = MailViews.open(url(), "true");
		assertEquals(1, MailViews.columns(thermometer));
		assertFalse(thermometer.isInitialized());
	}

	@Test
	public void policyValuesAndTheirDefaults() throws Exception {
		QuotaPolicy defaults = new QuotaPolicy();
		// An unset update interval reads as -1.
		assertEquals(-1, defaults.getAutoUpdateInterval());
		assertFalse(defaults.isRefreshOnHover());
		assertTrue(defaults.isShowMailQuota());
		assertNull(defaults.getQuotaWarningText());

		// Values are stored as strings, as a customization file gives them, and read back as an
		// int and a boolean.
		QUOTA.put("UpdateIntervalForMailQuota", "5");
		QUOTA.put("RefreshOnHoverForMailQuota", "true");
		Thermometer thermometer = MailViews.open(url(), "true");
		assertEquals(5, thermometer.getQuotaPolicy().getAutoUpdateInterval());
		assertTrue(thermometer.getQuotaPolicy().isRefreshOnHover());
	}

	@Test
	public void warningTextTurnsEscapesIntoLineBreaksAndBackslashes() {
		// In Java source this value holds a backslash-n and a doubled backslash; the policy turns
		// the first into a line break and the second into a single backslash.
		DESKTOP.put("QUOTAWARNINGTEXT", "Line1\\nLine2 in C:\\\\new");
		assertEquals("Line1\nLine2 in C:\\new", new QuotaPolicy().getQuotaWarningText());
	}
}
