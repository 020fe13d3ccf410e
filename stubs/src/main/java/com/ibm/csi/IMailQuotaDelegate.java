// Stand-in for the host mail server's quota service (see README); answered by the mail folder replacement.
package com.ibm.csi;

import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.types.MailQuota;
import com.ibm.csi.types.ServiceException;

public interface IMailQuotaDelegate {
	/** The quota that the store's home mail server holds; null where there is no server to ask. */
	MailQuota getMailQuota(IRuntimeDocumentStore store) throws ServiceException;
}
