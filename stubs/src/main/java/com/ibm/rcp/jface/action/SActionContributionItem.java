// Stand-in for the host's menu item helpers (see README): the icon size and image scaling.
package com.ibm.rcp.jface.action;

import org.eclipse.jface.resource.ImageDescriptor;

public class SActionContributionItem {
	public static int iconSize = 16;

	/** The image scaled to width x height. */
	public static ImageDescriptor scale(ImageDescriptor descriptor, int width, int height) {
		return ImageDescriptor.createFromImageData(descriptor.getImageData(100).scaledTo(width, height));
	}
}
