// Stand-in for a mail database on the host's mail server (see README): a folder with database.properties,
// every other file a document; documents under deleted/ count in the file size only. Sizes in kilobytes.
package com.ibm.rcp.csiviews.util;

import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.runtime.types.IRuntimeDocumentStoreChangeListener;
import com.ibm.csi.types.DocumentStoreProperties;
import com.ibm.csi.types.DocumentStoreSize;
import com.ibm.csi.types.QuotaMethod;
import com.ibm.csi.types.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

class MailFolderStore implements IRuntimeDocumentStore {
	/** The server's error for a database that is not there. */
	static final int DATABASE_NOT_FOUND = 2881;
	private static final String PROPERTIES = "database.properties";
	private static final String DELETED = "deleted";

	private final Path _folder;
	private final List<IRuntimeDocumentStoreChangeListener> _listeners = new CopyOnWriteArrayList<IRuntimeDocumentStoreChangeListener>();
	private WatchService _watcher;

	MailFolderStore(Path folder) {
		_folder = folder;
	}

	public String getUniqueId() {
		return _folder.toString();
	}

	public void addChangeListener(IRuntimeDocumentStoreChangeListener listener) {
		_listeners.add(listener);
	}

	public void removeChangeListener(IRuntimeDocumentStoreChangeListener listener) {
		_listeners.remove(listener);
	}

	/** What the administrator set, or null where the folder is missing. */
	DocumentStoreProperties readProperties() {
		Properties settings = settings();
		if (settings == null) {
			return null;
		}
		try {
			return new DocumentStoreProperties(kilobytes(settings, "quotaSize"), kilobytes(settings, "warningThreshold"),
					QuotaMethod.valueOf(settings.getProperty("quotaMethod", QuotaMethod.SPACE_USED.name()).trim()),
					Boolean.parseBoolean(settings.getProperty("archive", "false").trim()), size());
		} catch (ServiceException e) {
			return null;
		}
	}

	String setting(String key, String defaultValue) throws ServiceException {
		Properties settings = settings();
		if (settings == null) {
			throw notFound();
		}
		return settings.getProperty(key, defaultValue).trim();
	}

	/** Read from the folder each time. */
	DocumentStoreSize size() throws ServiceException {
		if (!Files.isDirectory(_folder)) {
			throw notFound();
		}
		long all = 0;
		long deleted = 0;
		Path properties = _folder.resolve(PROPERTIES);
		Path deletedFolder = _folder.resolve(DELETED);
		try (Stream<Path> files = Files.walk(_folder)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(file) && !file.equals(properties)) {
					long bytes = Files.size(file);
					all += bytes;
					if (file.startsWith(deletedFolder)) {
						deleted += bytes;
					}
				}
			}
		} catch (IOException e) {
			// a document removed while it was counted: count again on the next change
		}
		return new DocumentStoreSize((int) (all / 1024), (int) ((all - deleted) / 1024));
	}

	synchronized void setListening(boolean listening) throws ServiceException {
		if (!Files.isDirectory(_folder)) {
			throw notFound();
		}
		if (!listening && _watcher != null) {
			try {
				_watcher.close();
			} catch (IOException e) {
				// closed already
			}
			_watcher = null;
		} else if (listening && _watcher == null) {
			try {
				final WatchService watcher = _folder.getFileSystem().newWatchService();
				watch(watcher, _folder);
				watch(watcher, _folder.resolve(DELETED));
				_watcher = watcher;
				Thread thread = new Thread(() -> sendSizeChanges(watcher), "mail folder watcher " + _folder);
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				throw new ServiceException(DATABASE_NOT_FOUND, e.getMessage());
			}
		}
	}

	private void sendSizeChanges(WatchService watcher) {
		try {
			while (true) {
				WatchKey key = watcher.take();
				key.pollEvents();
				key.reset();
				// deleted/ may be made after listening began
				watch(watcher, _folder.resolve(DELETED));
				DocumentStoreSize size = size();
				for (IRuntimeDocumentStoreChangeListener listener : _listeners) {
					listener.sizeChanged(this, size);
				}
			}
		} catch (ClosedWatchServiceException | InterruptedException | ServiceException | IOException e) {
			// listening switched off, or the folder is gone
		}
	}

	private static void watch(WatchService watcher, Path folder) throws IOException {
		if (Files.isDirectory(folder)) {
			folder.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		}
	}

	private Properties settings() {
		if (!Files.isDirectory(_folder)) {
			return null;
		}
		Properties settings = new Properties();
		Path file = _folder.resolve(PROPERTIES);
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				return null;
			}
		}
		return settings;
	}

	private static int kilobytes(Properties settings, String key) {
		String value = settings.getProperty(key, "0").trim();
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private ServiceException notFound() {
		return new ServiceException(DATABASE_NOT_FOUND, "database not found: " + _folder);
	}
}
