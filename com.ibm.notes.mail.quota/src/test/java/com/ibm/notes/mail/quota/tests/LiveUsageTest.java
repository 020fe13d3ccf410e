/*
 * Checks that the thermometer's usage follows file changes in its database folder while a listener
 * watches it. A watch counts as running when some thread's name ends with the folder path; open
 * waits for that thread before any test changes files, so no change is missed. Each database
 * starts with a 30 KB doc1, a quota of 100 and an empty deleted subfolder, and the tests add, move
 * or delete 20 KB files and wait for usage to reach 50 or fall back to 30.
 */
package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.notes.mail.quota.services.QuotaService;
import com.ibm.notes.mail.quota.widget.Thermometer;
import com.ibm.rcp.csiviews.util.CSIDelegateUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;

import quota.testing.WorkbenchRunner;

/** The thermometer follows its mail database folder as documents are written, deleted and removed. */
@RunWith(WorkbenchRunner.class)
public class LiveUsageTest {

	/** Opens the view on the database and waits for the store's listening to begin. */
	static Thermometer open(Path folder) {
		Thermometer thermometer = MailViews.open(MailViews.url(folder), "true");
		// Without this wait a file written right after opening could land before listening starts
		// and never be counted.
		MailViews.waitFor(() -> watching(folder));
		return thermometer;
	}

	static Path database(String method) throws Exception {
		Path folder = MailViews.database(MailServerTest.SERVER + "quotaSize=100\nwarningThreshold=80\nquotaMethod=" + method + "\n", 30);
		// createDirectories returns the deleted folder itself, so getParent gives back the
		// database folder.
		return Files.createDirectories(folder.resolve("deleted")).getParent();
	}

	static boolean watching(Path folder) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith(folder.toString()));
	}

	@Test
	public void spaceUsedFollowsNewAndDeletedDocuments() throws Exception {
		Path folder = database("SPACE_USED");
		Thermometer thermometer = open(folder);
		MailViews.document(folder, "doc2", 20);
		MailViews.waitFor(() -> thermometer.getCurrentUsage() == 50);
		// Under SPACE_USED, moving a document into deleted takes it out of the count: 50 drops
		// back to 30.
		Files.move(folder.resolve("doc2"), folder.resolve("deleted/doc2"));
		MailViews.waitFor(() -> thermometer.getCurrentUsage() == 30);
	}

	@Test
	public void fileSizeKeepsDeletedDocumentsUntilTheyAreRemoved() throws Exception {
		Path folder = database("FILE_SIZE");
		Thermometer thermometer = open(folder);
		// Under FILE_SIZE a file in deleted still counts, 30 + 20 = 50, until it is removed from
		// disk.
		MailViews.document(folder, "deleted/doc2", 20);
		MailViews.waitFor(() -> thermometer.getCurrentUsage() == 50);
		Files.delete(folder.resolve("deleted/doc2"));
		MailViews.waitFor(() -> thermometer.getCurrentUsage() == 30);
	}

	@Test
	public void resetStopsListening() throws Exception {
		Path folder = database("SPACE_USED");
		Thermometer thermometer = open(folder);
		thermometer.reset();
		MailViews.waitFor(() -> !watching(folder));
		MailViews.document(folder, "doc2", 20);
		// With no listener left, a second of pumping must not pick up the 20 KB write, and usage
		// is expected to read 0 after reset.
		MailViews.pump(1000);
		assertEquals(0, thermometer.getCurrentUsage(), 0);
	}

	@Test
	public void listeningOnAMissingFolderLogsDatabaseNotFound() {
		String url = "notes:///no/such/maildb";
		// Records are captured only while the listening call runs; exactly one WARNING naming the
		// missing path is expected.
		List<LogRecord> records = MailViews.records(QuotaContrib.getLOGGER(),
				() -> new QuotaService(url).setListeningForSizeChanged((IRuntimeDocumentStore) CSIDelegateUtil.getDocumentStoreKey(url), true));
		assertEquals(1, records.size());
		assertEquals(Level.WARNING, records.get(0).getLevel());
		assertEquals("The mail database /no/such/maildb was not found: its size changes cannot be followed.",
				new SimpleFormatter().formatMessage(records.get(0)));
		// No watch thread is started for a path that does not exist.
		assertFalse(watching(Path.of("/no/such/maildb")));
	}
}
