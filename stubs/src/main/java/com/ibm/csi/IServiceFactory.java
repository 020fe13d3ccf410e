// Stand-in for the host mail server's service factory (see README).
package com.ibm.csi;

import com.ibm.csi.types.ServiceException;

public interface IServiceFactory {
	Object getService(Class serviceClass) throws ServiceException;
}
