// Stand-in for the host's mail server access (see README): a database URL's path names a folder on this
// machine (notes:///srv/mail/jdoe and notes://Mail01/srv/mail/jdoe both mean /srv/mail/jdoe).
package com.ibm.rcp.csiviews.util;

import com.ibm.csi.IMailQuotaDelegate;
import com.ibm.csi.IRuntimeDelegate;
import com.ibm.csi.IServiceFactory;
import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.types.DocumentStoreProperties;
import com.ibm.csi.types.DocumentStoreSize;
import com.ibm.csi.types.MailQuota;
import com.ibm.csi.types.ServiceException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class CSIDelegateUtil {
	private static final Map<Path, MailFolderStore> STORES = new HashMap<Path, MailFolderStore>();
	private static final MailServer SERVER = new MailServer();

	private CSIDelegateUtil() {
	}

	public static IServiceFactory getServiceFactory(String url) {
		return SERVER;
	}

	public static IRuntimeDelegate getRuntimeDelegate(String url) {
		return SERVER;
	}

	/** The same store object for every URL that names the same folder. */
	public static synchronized Object getDocumentStoreKey(String url) {
		Path folder = folderOf(url);
		MailFolderStore store = STORES.get(folder);
		if (store == null) {
			store = new MailFolderStore(folder);
			STORES.put(folder, store);
		}
		return store;
	}

	/** Null where the database folder is missing. */
	public static DocumentStoreProperties getDocumentStoreProperties(String url, IRuntimeDocumentStore store) {
		return ((MailFolderStore) getDocumentStoreKey(url)).readProperties();
	}

	private static Path folderOf(String url) {
		String path = url;
		try {
			URI uri = new URI(url);
			if (uri.getPath() != null && uri.getScheme() != null) {
				path = uri.getPath();
			}
		} catch (URISyntaxException e) {
			// not a URL: a plain folder path
		}
		return Paths.get(path).toAbsolutePath().normalize();
	}

	private static class MailServer implements IRuntimeDelegate, IServiceFactory, IMailQuotaDelegate {
		public Object getService(Class serviceClass) throws ServiceException {
			if (serviceClass == IMailQuotaDelegate.class) {
				return this;
			}
			throw new ServiceException(1, "no service " + serviceClass.getName());
		}

		public DocumentStoreSize getDocumentStoreSize(IRuntimeDocumentStore store) throws ServiceException {
			return ((MailFolderStore) store).size();
		}

		public String getServerName(IRuntimeDocumentStore store) throws ServiceException {
			return ((MailFolderStore) store).setting("server", "");
		}

		public void setListeningForSizeChanged(IRuntimeDocumentStore store, boolean listening) throws ServiceException {
			((MailFolderStore) store).setListening(listening);
		}

		public MailQuota getMailQuota(IRuntimeDocumentStore store) throws ServiceException {
			MailFolderStore folder = (MailFolderStore) store;
			String mailServer = folder.setting("mailServer", "");
			if (mailServer.isEmpty()) {
				mailServer = folder.setting("server", "");
			}
			if (mailServer.isEmpty()) {
				return null;
			}
			DocumentStoreProperties properties = folder.readProperties();
			return new MailQuota(mailServer, properties, folder.size());
		}
	}
}
