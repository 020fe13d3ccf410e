/*
 * Checks that QuotaService and the thermometer read a mail database folder: the quota settings
 * from database.properties, usage from document sizes, the server name, and whether the view shows
 * a thermometer, a button or nothing. Each folder comes from MailViews.database, whose document
 * size in kilobytes sets the usage, so with quotaSize=100 a 79 KB document reads as 79 used. The
 * RGB constants are the mercury colours expected below the threshold, from the threshold up and at
 * the limit, compared within a tolerance by MailViews.assertMercury.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csi.types.MailQuota;
import com.ibm.csi.types.QuotaMethod;
import com.ibm.notes.mail.quota.services.QuotaData;
import com.ibm.notes.mail.quota.services.QuotaService;
import com.ibm.notes.mail.quota.widget.QuotaDisplayType;
import com.ibm.notes.mail.quota.widget.Thermometer;

import java.nio.file.Path;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** The thermometer of the host's mail view shows the quota that the mail database folder really has. */
@RunWith(WorkbenchRunner.class)
public class MailServerTest {
	/**
	 * A hierarchical server name; getServerName is expected to give only its common-name part,
	 * without the CN= key.
	 */
	static final String SERVER = "server=CN=Mail01/OU=East/O=Acme\n";
	static final RGB GREEN = new RGB(143, 223, 84);
	static final RGB ORANGE = new RGB(247, 209, 25);
	static final RGB RED = new RGB(252, 93, 93);

	static Thermometer open(String properties, int documentKB) throws Exception {
		return MailViews.open(MailViews.url(MailViews.database(properties, documentKB)), "true");
	}

	@Test
	public void serverDatabaseWithQuotaDrawsTheMercuryInItsBand() throws Exception {
		Thermometer thermometer = open(SERVER + "quotaSize=100\nwarningThreshold=80\n", 79);
		assertEquals(QuotaDisplayType.DISPLAY_THERMOMETER, thermometer.getDisplayType());
		assertEquals("Mail01", thermometer.getServerName());
		assertEquals(79, thermometer.getCurrentUsage(), 0);
		// 79 used of a quota of 100 gives 0.79.
		assertEquals(0.79, thermometer.getPercentage(), 0.001);
		MailViews.assertMercury(GREEN, thermometer);
		// 80 equals the threshold and is already orange, so the warning band includes its lower
		// edge; 100 reaches the quota and is red.
		MailViews.assertMercury(ORANGE, open(SERVER + "quotaSize=100\nwarningThreshold=80\n", 80));
		MailViews.assertMercury(RED, open(SERVER + "quotaSize=100\nwarningThreshold=80\n", 100));
	}

	@Test
	public void thresholdZeroFallsBackToTheLimit() throws Exception {
		Thermometer thermometer = open(SERVER + "quotaSize=100\nwarningThreshold=0\n", 90);
		// A zero threshold is replaced by the quota of 100, so 90 used stays green instead of
		// warning.
		assertEquals(100, thermometer.getWarningThreshold(), 0);
		MailViews.assertMercury(GREEN, thermometer);
	}

	@Test
	public void quotaMethodChoosesFileSizeOrSpaceUsed() throws Exception {
		Path folder = MailViews.database(SERVER + "quotaSize=100\nwarningThreshold=80\nquotaMethod=FILE_SIZE\n", 30);
		// A 20 KB file in deleted counts under FILE_SIZE, 30 + 20 = 50, but not under SPACE_USED,
		// which stays at 30.
		MailViews.document(folder, "deleted/old", 20);
		assertEquals(50, MailViews.open(MailViews.url(folder), "true").getCurrentUsage(), 0);

		folder = MailViews.database(SERVER + "quotaSize=100\nwarningThreshold=80\nquotaMethod=SPACE_USED\n", 30);
		MailViews.document(folder, "deleted/old", 20);
		assertEquals(30, MailViews.open(MailViews.url(folder), "true").getCurrentUsage(), 0);
	}

	@Test
	public void localReplicaDrawsTheButton() throws Exception {
		// Without a server line the database is treated as local and gets the button, yet keeps
		// both header columns.
		Thermometer thermometer = open("quotaSize=100\nwarningThreshold=80\n", 10);
		assertEquals(QuotaDisplayType.DISPLAY_BUTTON, thermometer.getDisplayType());
		assertEquals(2, MailViews.columns(thermometer));
	}

	@Test
	public void noQuotaOrArchiveRemovesTheColumnOnce() throws Exception {
		Thermometer thermometer = open(SERVER, 10);
		assertEquals(QuotaDisplayType.NONE, thermometer.getDisplayType());
		assertEquals(1, MailViews.columns(thermometer));
		GridLayout layout = (GridLayout) MailViews.header(thermometer).getLayout();
		// numColumns is set to 3 after the column was already removed; a second removeContributor
		// must leave it at 3, so the column is taken away only once.
		layout.numColumns = 3;
		thermometer.getQuotaContrib().removeContributor();
		assertEquals(3, layout.numColumns);

		// archive=true hides the quota even though a quota is set.
		thermometer = open(SERVER + "quotaSize=100\nwarningThreshold=80\narchive=true\n", 10);
		assertEquals(QuotaDisplayType.NONE, thermometer.getDisplayType());
		assertEquals(1, MailViews.columns(thermometer));
	}

	@Test
	public void serviceReadsTheDatabaseFolder() throws Exception {
		// server here is a plain slash-separated name with no keys, yet still yields its first
		// part; mailServer is what the MailQuota reports as its server.
		Path folder = MailViews.database("server=Mail02/West/Acme\nmailServer=CN=Home/O=Acme\nquotaSize=200\n"
				+ "warningThreshold=150\nquotaMethod=FILE_SIZE\n", 40);
		MailViews.document(folder, "deleted/old", 10);
		QuotaService service = new QuotaService(MailViews.url(folder));
		assertEquals(200, service.getQuotaSize());
		assertEquals(150, service.getQuotaWarningThreshold());
		// Current usage counts only the 40 KB document; file size adds the 10 KB one in deleted,
		// giving 50.
		assertEquals(40, service.getCurrentUsage());
		assertEquals(50, service.getFileSize());
		assertEquals(QuotaMethod.FILE_SIZE, service.getQuotaMethod());
		assertEquals("Mail02", service.getServerName());
		assertFalse(service.isArchive());
		assertTrue(service.hasQuota());
		MailQuota quota = service.getMailQuota(service.getDbUrl());
		assertEquals("CN=Home/O=Acme", quota.getServerName());
		assertEquals(200, quota.getQuotaSize());
		assertEquals(50, quota.getCurrentSize().getFileSize());

		MailViews.document(folder, "doc2", 30);
		// updateAll rereads the folder: the added 30 KB document gives 70 used and 80 on file.
		QuotaData data = service.updateAll();
		assertEquals(80, data._fileSize);
		assertEquals(70, data._currentUsage);
	}

	@Test
	public void missingFolderOrRefusedNameGiveNoValues() throws Exception {
		QuotaService service = new QuotaService("notes:///no/such/maildb");
		// A missing folder gives -1 for every number, null for the method and name, and false for
		// both flags.
		assertEquals(-1, service.getQuotaSize());
		assertEquals(-1, service.getQuotaWarningThreshold());
		assertEquals(-1, service.getCurrentUsage());
		assertEquals(-1, service.getFileSize());
		assertNull(service.getQuotaMethod());
		assertNull(service.getServerName());
		assertFalse(service.isArchive());
		assertFalse(service.hasQuota());
		assertEquals(-1, service.updateAll()._quotaSize);

		// A first component keyed XX= is refused and gives no server name, while the unkeyed name
		// above was accepted.
		Path folder = MailViews.database("server=XX=Mail01/O=Acme\nquotaSize=100\nwarningThreshold=80\n", 10);
		assertNull(new QuotaService(MailViews.url(folder)).getServerName());
	}
}
