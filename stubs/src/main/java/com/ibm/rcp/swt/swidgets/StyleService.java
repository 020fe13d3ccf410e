// Stand-in for the host's style service (see README): reads a properties file of element.PROPERTY=value
// lines (#rrggbb colours, Name-height-style fonts) and hands each styled element its map.
package com.ibm.rcp.swt.swidgets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

public class StyleService {
	private final Display _display;
	private final Properties _styles = new Properties();
	/** The colours and fonts made, by their value; the service owns them until the display goes. */
	private final Map<String, Resource> _resources = new HashMap<String, Resource>();

	public StyleService(Display display, String stylesFile) throws IOException {
		_display = display;
		try (InputStream in = Files.newInputStream(Paths.get(stylesFile))) {
			_styles.load(in);
		}
		display.disposeExec(() -> _resources.values().forEach(Resource::dispose));
	}

	public void style(StyledWidget widget, boolean recurse, boolean force) {
		for (StyledElement element : widget.getStyledElements()) {
			Map<String, Object> map = new HashMap<String, Object>();
			String prefix = element.getElementName() + ".";
			for (String key : _styles.stringPropertyNames()) {
				if (key.startsWith(prefix)) {
					map.put(key.substring(prefix.length()), resource(_styles.getProperty(key).trim()));
				}
			}
			widget.setStyles(element, map);
		}
	}

	private Resource resource(String value) {
		Resource resource = _resources.get(value);
		if (resource == null) {
			if (value.startsWith("#")) {
				int rgb = Integer.parseInt(value.substring(1), 16);
				resource = new Color(_display, rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
			} else {
				String[] font = value.split("-");
				int style = font[2].contains("bold") ? SWT.BOLD : SWT.NORMAL;
				style |= font[2].contains("italic") ? SWT.ITALIC : SWT.NORMAL;
				resource = new Font(_display, font[0], Integer.parseInt(font[1]), style);
			}
			_resources.put(value, resource);
		}
		return resource;
	}
}
