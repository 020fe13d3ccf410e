// Stand-in for the host's mail view (see README): a header row of a title and one context spot for each
// contributor registered on host.standin.contextSpots, loaded with the view settings given at launch.
package com.ibm.rcp.csiviews.viewpart;

import com.ibm.rcp.contentSpots.AbstractContextSpotContrib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class CSINavViewPart extends ViewPart {
	private static final String CONTEXT_SPOTS = "host.standin.contextSpots";
	private static final String[] SETTINGS = { "com.ibm.rcp.csiviews.viewpart.dburl", "com.ibm.rcp.showquota" };

	private final List<AbstractContextSpotContrib> _contributors = new ArrayList<AbstractContextSpotContrib>();
	private final List<Control> _controls = new ArrayList<Control>();
	private Label _title;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(CONTEXT_SPOTS);
		Composite header = new Composite(parent, SWT.NONE);
		header.setLayout(new GridLayout(1 + elements.length, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		_title = new Label(header, SWT.NONE);
		_title.setText(getPartName());
		Map<String, String> settings = new HashMap<String, String>();
		for (String key : SETTINGS) {
			if (System.getProperty(key) != null) {
				settings.put(key, System.getProperty(key));
			}
		}
		for (IConfigurationElement element : elements) {
			try {
				AbstractContextSpotContrib contributor = (AbstractContextSpotContrib) element.createExecutableExtension("class");
				_controls.add(contributor.createControl(new Composite(header, SWT.NONE)));
				contributor.load(settings);
				_contributors.add(contributor);
			} catch (CoreException e) {
				Platform.getLog(getClass()).log(e.getStatus());
			}
		}
	}

	@Override
	public void setFocus() {
		// Focus goes to the first contributor's control that takes it, else to the title. forceFocus, since
		// setFocus would hand it on to the control's first child.
		for (Control control : _controls) {
			if (control != null && !control.isDisposed() && control.forceFocus()) {
				return;
			}
		}
		_title.setFocus();
	}

	@Override
	public void dispose() {
		for (AbstractContextSpotContrib contributor : _contributors) {
			contributor.save(new HashMap<String, String>());
		}
		super.dispose();
	}
}
