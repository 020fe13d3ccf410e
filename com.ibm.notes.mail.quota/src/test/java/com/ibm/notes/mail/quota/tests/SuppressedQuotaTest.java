/*
 * Checks that, in a JVM whose policy suppresses the quota UI, a mail view opened with "true" still
 * ends with one column and a thermometer that was never initialized.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.notes.mail.quota.widget.Thermometer;

import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** Runs in a JVM of its own whose policy holds com.ibm.notes.desktopsets/SUPPRESS_QUOTA_UI=True (pom.xml). */
@RunWith(WorkbenchRunner.class)
public class SuppressedQuotaTest {

	@Test
	public void suppressQuotaPolicyRemovesTheColumnDespiteShowQuota() throws Exception {
		// Proves the policy reached this JVM; without it, the asserts below would prove nothing.
		assertTrue(QuotaContrib.isQuotaUISuppressed());
		Thermometer thermometer = MailViews.open(PolicyTest.url(), "true");
		assertEquals(1, MailViews.columns(thermometer));
		assertFalse(thermometer.isInitialized());
	}
}
