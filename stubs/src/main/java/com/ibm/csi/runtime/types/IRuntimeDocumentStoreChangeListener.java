// Stand-in for the host's document store listener (see README); the mail folder replacement sends sizeChanged.
package com.ibm.csi.runtime.types;

import com.ibm.csi.types.DocumentStoreSize;

public interface IRuntimeDocumentStoreChangeListener {
	void previewPaneDocumentChanged(IRuntimeDocumentStore store);

	void previewPaneStateChanged(IRuntimeDocumentStore store, boolean state);

	void serverConnectionLost(IRuntimeDocumentStore store);

	void sizeChanged(IRuntimeDocumentStore store, DocumentStoreSize size);

	void documentStoreClosed(IRuntimeDocumentStore store);

	void documentStoreActivate();
}
