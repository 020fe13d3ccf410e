package com.ibm.notes.mail.quota.tests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.notes.mail.quota.widget.Thermometer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** Test helpers: mail database folders, and the host's mail view opened on one of them. */
final class MailViews {
	static final String VIEW = "host.standin.mailView";

	private MailViews() {
	}

	/** A mail database folder with these database.properties lines and one document of documentKB kilobytes. */
	static Path database(String properties, int documentKB) throws IOException {
		Path folder = Files.createTempDirectory("maildb");
		Files.writeString(folder.resolve("database.properties"), properties);
		document(folder, "doc1", documentKB);
		return folder;
	}

	static void document(Path folder, String name, int kilobytes) throws IOException {
		Files.createDirectories(folder.resolve(name).getParent());
		try (RandomAccessFile file = new RandomAccessFile(folder.resolve(name).toFile(), "rw")) {
			file.setLength(kilobytes * 1024L);
		}
	}

	static String url(Path folder) {
		return "notes://Mail01" + folder;
	}

	static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Closes the open mail views and opens a new one with these view settings (null: not set), then waits until
	 * its quota contributor has loaded: the thermometer initialized, or its column gone.
	 */
	static Thermometer open(String url, String showQuota) {
		IWorkbenchPage page = window().getActivePage();
		for (IViewReference view : page.getViewReferences()) {
			page.hideView(view);
		}
		setting("com.ibm.rcp.csiviews.viewpart.dburl", url);
		setting("com.ibm.rcp.showquota", showQuota);
		try {
			page.showView(VIEW);
		} catch (PartInitException e) {
			throw new AssertionError(e);
		}
		Thermometer thermometer = find(window().getShell());
		waitFor(() -> thermometer.isInitialized() || columns(thermometer) == 1);
		return thermometer;
	}

	/** The view's header: the title and one context spot for each contributor. */
	static Composite header(Thermometer thermometer) {
		return thermometer.getParent().getParent();
	}

	static int columns(Thermometer thermometer) {
		return ((GridLayout) header(thermometer).getLayout()).numColumns;
	}

	/** Pumps the UI thread until the condition holds; fails after 10 seconds. */
	static void waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Pumps the UI thread until no job of this name is waiting or running. */
	static void waitForJobs(String name) {
		waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().equals(name)));
	}

	/** Pumps the UI thread for the given time. */
	static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Paints the thermometer into an image and reads the top row of its mercury. */
	static RGB mercury(Thermometer thermometer) {
		Display display = thermometer.getDisplay();
		Image image = new Image(display, 120, 20);
		GC gc = new GC(image);
		thermometer.paintControl(gc, display, 0, 0);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data.palette.getRGB(data.getPixel(3, 1));
	}

	/** The mercury's gradient starts at its foreground colour: the top row is within a few steps of it. */
	static void assertMercury(RGB expected, Thermometer thermometer) {
		RGB actual = mercury(thermometer);
		boolean near = Math.abs(expected.red - actual.red) + Math.abs(expected.green - actual.green)
				+ Math.abs(expected.blue - actual.blue) < 30;
		assertTrue("expected about " + expected + " but was " + actual, near);
	}

	/** What a dialog showed before it was closed. */
	static final class Opened {
		Window window;
		String title;
		Point size;
		String text;
	}

	/** Runs the trigger, waits for the dialog it opens (modal: read from a timer), reads it and closes it. */
	static Opened dialog(Runnable trigger) {
		Display display = Display.getCurrent();
		Opened opened = new Opened();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && shell.getData() instanceof Dialog) {
					opened.title = shell.getText();
					opened.size = shell.getSize();
					opened.text = labels(shell);
					opened.window = (Window) shell.getData();
					opened.window.close();
					return;
				}
			}
			display.timerExec(50, poll[0]);
		};
		display.timerExec(50, poll[0]);
		trigger.run();
		waitFor(() -> opened.window != null);
		return opened;
	}

	/** The records that the logger publishes while the logging runs. */
	static List<LogRecord> records(Logger logger, Runnable logging) {
		List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			logging.run();
		} finally {
			logger.removeHandler(handler);
		}
		return records;
	}

	private static void setting(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	private static String labels(Control control) {
		String text = control instanceof Label ? ((Label) control).getText() : "";
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				text += labels(child);
			}
		}
		return text;
	}

	private static Thermometer find(Control control) {
		if (control instanceof Thermometer) {
			return (Thermometer) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Thermometer found = find(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
