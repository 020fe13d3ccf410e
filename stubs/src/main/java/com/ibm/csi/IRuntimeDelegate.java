// Stand-in for the host mail server's runtime delegate (see README); answered by the mail folder replacement.
package com.ibm.csi;

import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.types.DocumentStoreSize;
import com.ibm.csi.types.ServiceException;

public interface IRuntimeDelegate {
	DocumentStoreSize getDocumentStoreSize(IRuntimeDocumentStore store) throws ServiceException;

	/** The canonical name of the server that holds the store; "" for a local replica. */
	String getServerName(IRuntimeDocumentStore store) throws ServiceException;

	/** While on, the store's listeners hear sizeChanged whenever a document is written or removed. */
	void setListeningForSizeChanged(IRuntimeDocumentStore store, boolean listening) throws ServiceException;
}
