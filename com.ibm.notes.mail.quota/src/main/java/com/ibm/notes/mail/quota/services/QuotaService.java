/*
 * Reads quota, size and server details for one mail database identified by a URL, through CSI
 * delegates. The runtime delegate, document store key and document store properties are each
 * looked up on first need and cached on the instance. setDbUrl clears all of them, together with
 * the cached quota method. Quota size, warning threshold, archive flag and hasQuota read the
 * cached properties, while current usage and file size ask the runtime delegate again on each
 * call. updateAll drops the cached properties first and gathers everything into one QuotaData, and
 * service or name errors are logged at INFO, leaving the value at -1, null or false.
 */
package com.ibm.notes.mail.quota.services;

import com.ibm.csi.IMailQuotaDelegate;
import com.ibm.csi.IRuntimeDelegate;
import com.ibm.csi.IServiceFactory;
import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.types.DocumentStoreProperties;
import com.ibm.csi.types.DocumentStoreSize;
import com.ibm.csi.types.MailQuota;
import com.ibm.csi.types.QuotaMethod;
import com.ibm.csi.types.ServiceException;
import com.ibm.directoryservices.domino.Name;
import com.ibm.directoryservices.domino.NameSyntaxException;
import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.rcp.csiviews.util.CSIDelegateUtil;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class QuotaService {

	/**
	 * With a null URL, each getter that checks it returns its default without touching any
	 * delegate.
	 */
	private String _dbUrl = null;

	private static final int ERR_XPM_NO_HEADLESSDB = 2881;

	/**
	 * Set by updateAll and getQuotaMethod, and cleared only by setDbUrl.
	 */
	private QuotaMethod _quotaMethod = null;

	private IRuntimeDelegate _runtimeDelegate = null;
	private IRuntimeDocumentStore _docStore = null;
	private DocumentStoreProperties _documentStoreProperties = null;

	/**
	 * Offset added to the reported current usage in both getCurrentUsage and updateAll.
	 */
	private int _delta = 0;

	public QuotaService() {
		super();
	}

	public QuotaService(String dbURL) {
		_dbUrl = dbURL;
	}

	/**
	 * Reads from the cached properties, so repeated calls return the value seen at the first fetch
	 * until updateAll or setDbUrl clears the cache; -1 when the URL or properties are missing.
	 */
	public int getQuotaSize() {
		int quotaSize = -1;

		if (_dbUrl != null) {
			DocumentStoreProperties dsp = getDocumentStoreProperties(_dbUrl);
			if (dsp != null) {
				quotaSize = dsp.getQuotaSize();
				if (QuotaContrib.isTracking()) {
					QuotaContrib.debugln("QuotaService::getQuotaSize retrieved value: "
									+ quotaSize);
				}
			}
		}
		return quotaSize;
	}

	/**
	 * Shares getQuotaSize's cached properties and the same -1 fallback.
	 */
	public int getQuotaWarningThreshold() {
		int quotaWarningThreshold = -1;

		if (_dbUrl != null) {
			DocumentStoreProperties dsp = getDocumentStoreProperties(_dbUrl);
			if (dsp != null) {
				quotaWarningThreshold = dsp.getQuotaWarningThreshold();
				if (QuotaContrib.isTracking()) {
					QuotaContrib.debugln("QuotaService::getQuotaWarningThreshold retrieved value: "
									+ quotaWarningThreshold);
				}
			}
		}

		return quotaWarningThreshold;
	}

	/**
	 * Unlike the property getters, asks the runtime delegate for the store size on every call,
	 * then adds _delta. The result stays -1 when the URL, delegate, store or size is missing or
	 * the call throws.
	 */
	public int getCurrentUsage() {
		int currentUsage = -1;

		if (_dbUrl != null) {
			// Both lookups are cached, so only the first call for a URL resolves them.
			IRuntimeDelegate runtimeDelegate = getRuntimeDelegate();
			IRuntimeDocumentStore docStore = getDocStore();

			if ((runtimeDelegate != null) && (docStore != null)) {
				try {
					DocumentStoreSize documentSize = runtimeDelegate
							.getDocumentStoreSize(docStore);

					if (documentSize != null) {
						currentUsage = documentSize.getCurrentUsage() + _delta;

						if (QuotaContrib.isTracking()) {
							QuotaContrib
									.debugln("QuotaService::getCurrentUsage retrieved value: "
											+ currentUsage);
						}
					}
				} catch (ServiceException se) {
					// The record carries the logger's resource bundle so the message key can be
					// turned into localized text; nothing is logged when INFO is disabled.
					if (QuotaContrib.getLOGGER().isLoggable(
							Level.INFO)) {
						LogRecord record = new LogRecord(
								Level.INFO,
								"err.quotaservice.getcurrentusage.serviceexception");
						record.setLoggerName(QuotaContrib.getLOGGER()
								.getName());
						record.setResourceBundle(QuotaContrib.getLOGGER()
								.getResourceBundle());
						record.setResourceBundleName(QuotaContrib
								.getLOGGER().getResourceBundleName());
						record.setThrown(se);
						QuotaContrib.getLOGGER().log(record);
					}				}
			}
		}

		return currentUsage;
	}

	/**
	 * Queried fresh on each call like getCurrentUsage, but without adding _delta.
	 */
	public int getFileSize() {
		int fileSize = -1;

		if (_dbUrl != null) {
			IRuntimeDelegate runtimeDelegate = getRuntimeDelegate();
			IRuntimeDocumentStore docStore = getDocStore();

			if ((runtimeDelegate != null) && (docStore != null)) {
				try {
					DocumentStoreSize documentSize = runtimeDelegate
							.getDocumentStoreSize(docStore);

					if (documentSize != null) {
						fileSize = documentSize.getFileSize();

						if (QuotaContrib.isTracking()) {
							QuotaContrib
									.debugln("QuotaService::getFileSize retrieved value: "
											+ fileSize);
						}
					}
				} catch (ServiceException se) {
					if (QuotaContrib.getLOGGER().isLoggable(
							Level.INFO)) {
						LogRecord record = new LogRecord(
								Level.INFO,
								"err.quotaservice.getfilesize.serviceexception");
						record.setLoggerName(QuotaContrib.getLOGGER()
								.getName());
						record.setResourceBundle(QuotaContrib.getLOGGER()
								.getResourceBundle());
						record.setResourceBundleName(QuotaContrib
								.getLOGGER().getResourceBundleName());
						record.setThrown(se);
						QuotaContrib.getLOGGER().log(record);
					}				}
			}
		}

		return fileSize;
	}

	/**
	 * Always returns a QuotaData, even when nothing could be read, with -1 numbers and a null
	 * server name.
	 */
	public QuotaData updateAll() {
		int quotaSize = -1;
		int quotaWarningThreshold = -1;
		int fileSize = -1;
		int currentUsage = -1;
		String serverCommon = null;
		boolean isUsersMailReplica = false;

		// The properties are read again, so each call reports the database's current sizes.
		_documentStoreProperties = null;

		if (_dbUrl != null) {
			IRuntimeDelegate runtimeDelegate = getRuntimeDelegate();
			IRuntimeDocumentStore docStore = getDocStore();

			// Properties and the server name are read only when both the delegate and the store
			// key resolve; otherwise every figure stays -1 and the name null.
			if ((runtimeDelegate != null) && (docStore != null)) {
				DocumentStoreProperties dsp = getDocumentStoreProperties(_dbUrl);

				// Without properties the numbers stay -1, but the server name is still looked up
				// below, and _quotaMethod keeps whatever it held before, which is what goes into
				// the result.
				if (dsp != null) {
					quotaSize = dsp.getQuotaSize();
					if (QuotaContrib.isTracking()) {
						QuotaContrib
								.debugln("QuotaService::updateAll for quotaSize retrieved value: "
										+ quotaSize);
					}

					quotaWarningThreshold = dsp.getQuotaWarningThreshold();
					if (QuotaContrib.isTracking()) {
						QuotaContrib
								.debugln("QuotaService::updateAll for quotaWarningThreshold retrieved value: "
										+ quotaWarningThreshold);
					}

					// Stored on the instance as well, so a later getQuotaMethod returns this value
					// without fetching.
					_quotaMethod = dsp.getQuotaMethod();
					if (QuotaContrib.isTracking()) {
						QuotaContrib
								.debugln("QuotaService::updateAll for quotaMethod retrieved value: "
										+ _quotaMethod.getName());
					}

					fileSize = dsp.getFileSize();
					if (QuotaContrib.isTracking()) {
						QuotaContrib
						.debugln("QuotaService::updateAll for fileSize retrieved value: "
								+ fileSize);
					}

					// Here usage comes from the freshly read properties, not from
					// getDocumentStoreSize as in getCurrentUsage.
					currentUsage = dsp.getCurrentUsage() + _delta;
					if (QuotaContrib.isTracking()) {
						QuotaContrib
						.debugln("QuotaService::updateAll for currentUsage retrieved value: "
								+ currentUsage);
					}
				}

				String serverName = null;

				// If this lookup throws, serverName stays null and is still handed to Name below.
				try {
					serverName = runtimeDelegate.getServerName(docStore);
				} catch (ServiceException se) {
					if (QuotaContrib.getLOGGER().isLoggable(
							Level.INFO)) {
						LogRecord record = new LogRecord(
								Level.INFO,
								"err.quotaservice.updateall.serviceexception");
						record.setLoggerName(QuotaContrib.getLOGGER()
								.getName());
						record.setResourceBundle(QuotaContrib.getLOGGER()
								.getResourceBundle());
						record.setResourceBundleName(QuotaContrib
								.getLOGGER().getResourceBundleName());
						record.setThrown(se);
						QuotaContrib.getLOGGER().log(record);
					}				}

				Name name = null;

				try {
					name = new Name(serverName);
				} catch (NameSyntaxException nse) {
					if (QuotaContrib.getLOGGER().isLoggable(
							Level.INFO)) {
						LogRecord record = new LogRecord(
								Level.INFO,
								"err.quotaservice.updateall.serviceexception");
						record.setLoggerName(QuotaContrib.getLOGGER()
								.getName());
						record.setResourceBundle(QuotaContrib.getLOGGER()
								.getResourceBundle());
						record.setResourceBundleName(QuotaContrib
								.getLOGGER().getResourceBundleName());
						record.setThrown(nse);
						QuotaContrib.getLOGGER().log(record);
					}				}

				// Only the common part of the parsed name is kept; a failed parse gives null.
				serverCommon = (name != null) ? name.getCommon() : null;
				if (QuotaContrib.isTracking()) {
					QuotaContrib
							.debugln("QuotaService::updateAll for serverName retrieved value: '"
									+ serverName
									+ "' and common name: "
									+ serverCommon);
				}
			}
		}

		return new QuotaData(quotaSize, quotaWarningThreshold, fileSize,
				currentUsage, serverCommon, _quotaMethod, isUsersMailReplica);
	}

	/**
	 * Repeats updateAll's server lookup on its own and returns the common part of the name.
	 * Returns null when the URL, delegate or store is missing, or when the lookup or the parse
	 * fails.
	 */
	public String getServerName() {
		String serverCommon = null;

		if (_dbUrl != null) {
			IRuntimeDelegate runtimeDelegate = getRuntimeDelegate();
			IRuntimeDocumentStore docStore = getDocStore();

			if ((runtimeDelegate != null) && (docStore != null)) {
				String serverName = null;

				try {
					serverName = runtimeDelegate.getServerName(docStore);
				} catch (ServiceException se) {
					if (QuotaContrib.getLOGGER().isLoggable(
							Level.INFO)) {
						LogRecord record = new LogRecord(
								Level.INFO,
								"err.quotaservice.getservername.serviceexception");
						record.setLoggerName(QuotaContrib.getLOGGER()
								.getName());
						record.setResourceBundle(QuotaContrib.getLOGGER()
								.getResourceBundle());
						record.setResourceBundleName(QuotaContrib
								.getLOGGER().getResourceBundleName());
						record.setThrown(se);
						QuotaContrib.getLOGGER().log(record);
					}				}

				Name name = null;

				try {
					name = new Name(serverName);
				} catch (NameSyntaxException nse) {
					if (QuotaContrib.getLOGGER().isLoggable(
							Level.INFO)) {
						LogRecord record = new LogRecord(
								Level.INFO,
								"err.quotaservice.getservername.serviceexception");
						record.setLoggerName(QuotaContrib.getLOGGER()
								.getName());
						record.setResourceBundle(QuotaContrib.getLOGGER()
								.getResourceBundle());
						record.setResourceBundleName(QuotaContrib
								.getLOGGER().getResourceBundleName());
						record.setThrown(nse);
						QuotaContrib.getLOGGER().log(record);
					}				}

				serverCommon = (name != null) ? name.getCommon() : null;
				if (QuotaContrib.isTracking()) {
					QuotaContrib
							.debugln("QuotaService::getServerName getServerName retrieved value: '"
									+ serverName
									+ "' and common name "
									+ serverCommon);
				}
			}
		}

		return serverCommon;
	}

	public String getDbUrl() {
		return _dbUrl;
	}

	public void setDbUrl(String url) {
		_dbUrl = url;
		// What was looked up for the previous URL no longer applies.
		_runtimeDelegate = null;
		_docStore = null;
		_documentStoreProperties = null;
		_quotaMethod = null;
	}

	/**
	 * Fetched only while the field is null. After the first non-null result, or after updateAll,
	 * the cached value is returned until setDbUrl clears it.
	 */
	public QuotaMethod getQuotaMethod() {
		if ((_quotaMethod == null) && (_dbUrl != null)) {
			DocumentStoreProperties dsp = getDocumentStoreProperties(_dbUrl);
			if (dsp != null) {
				_quotaMethod = dsp.getQuotaMethod();
				if (QuotaContrib.isTracking()) {
					QuotaContrib
							.debugln("QuotaService::getQuotaMethod retrieved value: "
									+ _quotaMethod.getName());
				}
			}
		}

		return _quotaMethod;
	}

	/**
	 * Looks up the mail quota delegate through the service factory for the given URL, but passes
	 * the store key resolved from the instance's own URL. Returns null when the factory or
	 * delegate is missing or either call throws.
	 */
	public MailQuota getMailQuota(String dbUrl) {
		MailQuota mq = null;
		IMailQuotaDelegate imqd = null;

		IServiceFactory serviceFactory = CSIDelegateUtil
				.getServiceFactory(dbUrl);

		if (serviceFactory != null) {
			try {
				imqd = (IMailQuotaDelegate) serviceFactory
						.getService(IMailQuotaDelegate.class);
			} catch (ServiceException se) {
				if (QuotaContrib.getLOGGER().isLoggable(
						Level.INFO)) {
					LogRecord record = new LogRecord(
							Level.INFO,
							"err.quotaservice.getservername.serviceexception");
					record.setLoggerName(QuotaContrib.getLOGGER()
							.getName());
					record.setResourceBundle(QuotaContrib.getLOGGER()
							.getResourceBundle());
					record.setResourceBundleName(QuotaContrib
							.getLOGGER().getResourceBundleName());
					record.setThrown(se);
					QuotaContrib.getLOGGER().log(record);
				}			}
		}

		if (imqd != null) {
			try {
				mq = imqd.getMailQuota(getDocStore());
			} catch (ServiceException se) {
				if (QuotaContrib.getLOGGER().isLoggable(
						Level.INFO)) {
					LogRecord record = new LogRecord(
							Level.INFO,
							"err.quotaservice.getservername.serviceexception");
					record.setLoggerName(QuotaContrib.getLOGGER()
							.getName());
					record.setResourceBundle(QuotaContrib.getLOGGER()
							.getResourceBundle());
					record.setResourceBundleName(QuotaContrib
							.getLOGGER().getResourceBundleName());
					record.setThrown(se);
					QuotaContrib.getLOGGER().log(record);
				}					}
		}

		return mq;
	}

	/**
	 * Resolved from _dbUrl at the first call and reused until setDbUrl clears it.
	 */
	private IRuntimeDelegate getRuntimeDelegate() {
		if (_runtimeDelegate == null) {
			// A null result leaves the field null, so the next call tries the lookup again.
			_runtimeDelegate = CSIDelegateUtil.getRuntimeDelegate(_dbUrl);
		}

		return _runtimeDelegate;
	}

	/**
	 * Resolved from _dbUrl at the first call and reused until setDbUrl clears it.
	 */
	private IRuntimeDocumentStore getDocStore() {
		if (_docStore == null) {
			// As with the delegate, a null key is not cached and is looked up again next time.
			_docStore = (IRuntimeDocumentStore) CSIDelegateUtil
					.getDocumentStoreKey(_dbUrl);
		}

		return _docStore;
	}

	/**
	 * Uses the caller's store rather than the cached one, and does nothing when either the
	 * delegate or that store is null.
	 */
	public void setListeningForSizeChanged(IRuntimeDocumentStore docStore,
			boolean listening) {
		IRuntimeDelegate runtimeDelegate = getRuntimeDelegate();
		if (runtimeDelegate != null && docStore != null) {
			try {
				runtimeDelegate.setListeningForSizeChanged(docStore, listening);
			} catch (ServiceException e) {
				// A matching error code with WARNING enabled logs only the store's unique id as a
				// warning. Any other failure, or a matching code with WARNING disabled, goes to
				// the INFO record if INFO is enabled.
				if (e.getErrorCode() == ERR_XPM_NO_HEADLESSDB && QuotaContrib.getLOGGER().isLoggable(Level.WARNING)){
					QuotaContrib.getLOGGER().log(Level.WARNING,
							"err.quotaservice.setListeningForSizeChanged.dbNotFound", docStore.getUniqueId());
				} else if (QuotaContrib.getLOGGER().isLoggable(Level.INFO)) {
					LogRecord record = new LogRecord(Level.INFO,
							"err.quotaservice.setListeningForSizeChanged.serviceexception");
					record.setLoggerName(QuotaContrib.getLOGGER().getName());
					record.setResourceBundle(QuotaContrib.getLOGGER()
							.getResourceBundle());
					record.setResourceBundleName(QuotaContrib.getLOGGER()
							.getResourceBundleName());
					record.setThrown(e);
					QuotaContrib.getLOGGER().log(record);
				}
			}
		}
	}

	/**
	 * Reads from the cached properties; false when the URL or properties are missing.
	 */
	public boolean isArchive() {
		boolean isArchive = false;

		if (_dbUrl != null) {
			DocumentStoreProperties dsp = getDocumentStoreProperties(_dbUrl);
			if (dsp != null) {
				isArchive = dsp.isArchive();
				if (QuotaContrib.isTracking()) {
					QuotaContrib
							.debugln("QuotaService::isArchive retrieved value: "
									+ isArchive);
				}
			}
		}

		return isArchive;
	}

	public boolean hasQuota() {
		boolean hasQuota = false;

		if (_dbUrl != null) {
			DocumentStoreProperties dsp = getDocumentStoreProperties(_dbUrl);
			if (dsp != null) {
				// Both figures must be positive: a quota of 100 with a warning threshold of 0
				// gives false, as does a quota of -1.
				hasQuota = (dsp.getQuotaSize() > 0)
						&& (dsp.getQuotaWarningThreshold() > 0);

				if (QuotaContrib.isTracking()) {
					QuotaContrib
							.debugln("QuotaService::hasQuota concluded: "
									+ hasQuota);
				}
			}
		}

		return hasQuota;
	}

	/**
	 * Filled on the first call and reused until updateAll or setDbUrl clears it. The dbUrl argument
	 * only matters when it is filled.
	 */
	private DocumentStoreProperties getDocumentStoreProperties(String dbUrl) {
		if (_documentStoreProperties == null) {
			// A null result is not cached, so the next call fetches again.
			_documentStoreProperties = CSIDelegateUtil
					.getDocumentStoreProperties(dbUrl, getDocStore());
		}

		return _documentStoreProperties;
	}
}
