// Stand-in for the host's context-spot contributor type (see README): the mail view creates each one that is
// registered on the host.standin.contextSpots extension point.
package com.ibm.rcp.contentSpots;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractContextSpotContrib {
	/** Fills the context spot that the view's header hands over. */
	public abstract Control createControl(Composite parent);

	/** The view's settings, after createControl. */
	public abstract void load(Map persistentSettings);

	/** When the view closes. */
	public abstract void save(Map transientSettings);
}
