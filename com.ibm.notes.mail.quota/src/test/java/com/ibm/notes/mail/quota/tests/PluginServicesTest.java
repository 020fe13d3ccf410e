/*
 * Exercises the plug-in's static helpers inside the running host: resource strings with and
 * without arguments, bundle images, the colour registry and the QuotaLogger wrapper around
 * java.util.logging. Log output is captured by a handler that MailViews.records attaches only for
 * the duration of the calls.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.notes.mail.quota.QuotaLogger;
import com.ibm.notes.mail.quota.QuotaPlugin;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** The plug-in's public helpers: strings, images, colours and logging, in the running host. */
@RunWith(WorkbenchRunner.class)
public class PluginServicesTest {

	@Test
	public void stringsComeFromTheBundlesOrAreTheKey() {
		assertEquals("Quota Info", QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.actions.quotaaction"));
		// An unknown key comes back unchanged instead of failing.
		assertEquals("no.such.key", QuotaPlugin.getResourceString("no.such.key"));
		assertEquals("There is no quota for this mail database on server Home.",
				QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quotadisplay.noquota", "Home"));
		// A string that is not a key is still formatted as a pattern with the arguments.
		assertEquals("5 of 9", QuotaPlugin.getResourceString("{0} of {1}", "5", "9"));
		assertEquals("Mail quota thermometer", QuotaPlugin.getDefault().getString("quota.contrib.name"));
		// A leading % such as plugin.xml uses is accepted and gives the same text.
		assertEquals("Mail quota thermometer", QuotaPlugin.getDefault().getString("%quota.contrib.name"));
	}

	@Test
	public void imagesAreFoundInTheBundle() {
		// Read at 100 percent zoom, the normal image is 16 pixels wide.
		assertEquals(16, QuotaPlugin.getImageDescriptor("images/quota_normal.gif").getImageData(100).width);
		// A path not in the bundle yields null.
		assertNull(QuotaPlugin.getImageDescriptor("images/no_such.gif"));
		// The registry is expected to be one shared instance, not rebuilt on each call.
		assertSame(QuotaPlugin.getDefault().getColorRegistry(), QuotaPlugin.getDefault().getColorRegistry());
	}

	@Test
	public void loggerRecordsTheTextFromTheLoggingClass() {
		Logger logger = QuotaLogger.get();
		assertEquals("com.ibm.notes.mail.quota", logger.getName());
		assertEquals("com.ibm.notes.mail.quota", logger.getResourceBundleName());
		List<LogRecord> records = MailViews.records(logger, () -> {
			QuotaLogger.log(getClass(), Level.INFO, new String[] { "a", "b", "c" });
			QuotaLogger.log(getClass(), Level.INFO, "message");
			QuotaLogger.log(getClass(), Level.INFO, "message", "extra");
			QuotaLogger.log(getClass(), Level.INFO, "count", 5);
			// The FINEST call publishes nothing, so four records are expected from five calls.
			QuotaLogger.log(getClass(), Level.FINEST, "not logged");
		});
		assertEquals(4, records.size());
		// An array is joined with commas, a message and an extra with a comma, while a number is
		// appended with no separator: count and 5 give count5.
		String[] texts = { "a, b, c", "message", "message, extra", "count5" };
		for (int i = 0; i < texts.length; i++) {
			// The source class is the one passed in, not the logging wrapper.
			assertEquals(getClass().getName(), records.get(i).getSourceClassName());
			assertEquals(texts[i], new SimpleFormatter().formatMessage(records.get(i)));
		}
	}
}
