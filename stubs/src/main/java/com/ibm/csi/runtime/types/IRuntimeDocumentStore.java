// Stand-in for the host's document store (a mail database; see README).
package com.ibm.csi.runtime.types;

public interface IRuntimeDocumentStore {
	String getUniqueId();

	void addChangeListener(IRuntimeDocumentStoreChangeListener listener);

	void removeChangeListener(IRuntimeDocumentStoreChangeListener listener);
}
