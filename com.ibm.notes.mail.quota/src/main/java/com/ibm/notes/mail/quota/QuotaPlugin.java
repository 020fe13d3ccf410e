package com.ibm.notes.mail.quota;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator. It holds the shared instance, and it loads the resource bundle and color
 * registry on first use.
 */
public class QuotaPlugin extends AbstractUIPlugin {

	//The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.notes.mail.quota"; //$NON-NLS-1$

	//The shared instance.
	private static QuotaPlugin plugin;
	
	private final static Logger _logger = Logger.getLogger(QuotaPlugin.class.getName());
	
	public static final String RESOURCE_BUNDLE = "com.ibm.notes.mail.quota.quota"; //$NON-NLS-1$
	
	// Resource bundle.
	private ResourceBundle _resourceBundle;
	
	private ColorRegistry colorRegistry = null;

	// *********************************************************************************************************
	// Constructors
	// *********************************************************************************************************
	
	public QuotaPlugin() {
		super();
		// The framework creates this instance, and the constructor publishes it for getDefault().
		plugin = this;
	}

	// *********************************************************************************************************
	// Public Methods
	// *********************************************************************************************************	
	
	/**
	 * This method is called upon plug-in activation Method declared on Bundle Activator
	 * @param context - the {@link BundleContext}
	 * @exception Exception - unknown
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 * @param context - the {@link BundleContext}
	 * @exception Exception - unknown
	 */
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before super.stop, so getDefault() returns null once stopping
		// begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * @return the QuotaPlugin
	 */
	public static QuotaPlugin getDefault() {
		// Null before the plug-in is constructed and after it is stopped.
		return plugin;
	}
	
	/**
	 * returns the image descriptor    
	 * @param path - the plug-in relative path to image file (e.g. icons/view.gif)
	 * @return ImageDescriptor - the descriptor for the image
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 *  Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public String getString(String key) {
		
		// Platform.getResourceString only translates values that start with "%". Other values come
		// back unchanged.
		String fullKey = key; 
		
		// Prefixes the key when needed, so "quota.title" is looked up as "%quota.title". A key
		// that already starts with "%" is used as given.
		if (!key.startsWith("%")) { //$NON-NLS-1$
			fullKey = "%" + key; //$NON-NLS-1$
		} 
		
		return Platform.getResourceString(Platform.getBundle(PLUGIN_ID), fullKey);
	}

	/**
	 *  Returns the string from the plugin's resource bundle, or key itself if not found.
	 */
	public static String getResourceString(String key) {
		String resourceString = key;
		
		// getDefault() is dereferenced directly, so this needs the plug-in to be active.
		ResourceBundle bundle = QuotaPlugin.getDefault().getResourceBundle();
		
		try
		{
			// If the bundle could not be loaded, the key itself is returned.
			if (bundle != null) {
				resourceString = bundle.getString(key);
			}
		}
		catch (MissingResourceException e)
		{
			// A missing key is logged only at FINEST, and the key is returned.
			_logger.log(Level.FINEST,  key,  e);
		}
		return resourceString;
	}
	
	/**
	 *  Returns the string from the plugin's resource bundle, or key itself if not found,
	 *  formatted with the given argument.
	 * @param key
	 * @param msg
	 * @return the string
	 */
	public static String getResourceString(String key, String msg) {
		// First, get the resource string associated with the ID.
		String resourceString = getResourceString(key);
		
		// Format the message with msg
		try {
			// msg fills placeholder {0}. If the format fails, the unformatted text is returned.
			resourceString = MessageFormat.format(resourceString, msg);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, "err.quotaplugin.getresourcestring.exception", e); //$NON-NLS-1$
		}
		
		return resourceString;
	}
	
	/**
	 * Returns the string from the plugin's resource bundle, or key itself if not found. This method
	 * lets the client insert two strings in the message.
	 * @param key
	 * @param msg1
	 * @param msg2
	 * @return the string 
	 */
	public static String getResourceString(String key, String msg1, String msg2)
	{
		// First, get the resource string associated with the ID.
		String resourceString = getResourceString(key);
		
		// Format the message with msg1 and msg2
		try {
			// msg1 fills {0} and msg2 fills {1}. If the format fails, the unformatted text is
			// returned.
			resourceString = MessageFormat.format(resourceString, msg1, msg2);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, "err.quotaplugin.getresourcestring.exception", e); //$NON-NLS-1$
		}
		
		return resourceString;
	}

	/**
	 * Get the resource bundle in the properties file
	 * @return ResourceBundle
	 */
	public ResourceBundle getResourceBundle() {
		// The bundle loads on first use. After a failed load the field stays null, so the next
		// call tries again and logs again.
		if (_resourceBundle == null) {
			try {
				_resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
			} catch (MissingResourceException ex) {
				_resourceBundle = null;
				_logger.log(Level.SEVERE, RESOURCE_BUNDLE, ex);
			}
		}
		return _resourceBundle;
	}
	
	/**
	 * Get the color registry associated with this plugin.
	 * @return the color registry associated with this plugin.
	 */
	public ColorRegistry getColorRegistry() {
		// Created on first use and then reused for the life of this instance.
		if (colorRegistry == null) {
			_logger.log(Level.FINEST, "Creating new colorRegistry."); //$NON-NLS-1$
			colorRegistry = new ColorRegistry();
		}

		return colorRegistry;
	}
}
