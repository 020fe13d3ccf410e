package com.ibm.notes.mail.quota.actions;

import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.rcp.csiviews.viewpart.CSINavViewPart;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This class adds menuListener functionality to the Tools menu. It wraps up the quota menu item
 * in order to add or remove it based off the visibility of the view.
 *
 */
public class ShowQuotaInfo extends ActionContributionItem {

	/**
	 * Id used to find the Tools menu in the manager passed to the constructor.
	 */
	private static final String TOOLSMENU_ID = "com.ibm.rcp.ui.toolsmenu";
	private IMenuListener _viewMenuListener;
	private MenuManager _toolsMenu;
	private ActionContributionItem _quotaInfo;
	private Separator _actionSeparator;
	private boolean _actionAdded = false;
	
	/*
	 * Create a new ShowQuotaInfo listener that adds listener functionality to the wrapped up menu item.
	 * The listener is added to the tools menu and fire off the add/remove QuotaInfo actions. 
	 */
	public ShowQuotaInfo(IAction action, IMenuManager toolsManager, final CSINavViewPart csiNavPart) {
		super(action);
		// Kept in a field because inside the anonymous listener, this refers to the listener.
		_quotaInfo = this;
		IContributionItem menu = toolsManager.find(TOOLSMENU_ID);
		// Now that we have the Tools Menu, add our listener.
		if(menu instanceof MenuManager) {
			_toolsMenu = (MenuManager) menu;
			_actionSeparator = new Separator();
			_viewMenuListener = new IMenuListener() {
				
				@Override
				public void menuAboutToShow(IMenuManager manager) {
					if(manager instanceof MenuManager) {
			    		IWorkbench workbench = PlatformUI.getWorkbench();
			    		IWorkbenchWindow window = workbench == null ? null : workbench.getActiveWorkbenchWindow();
			    		IWorkbenchPage page = window == null ? null : window.getActivePage();

			            // Show the quota menu item only if the CSIView is visible.
			            if(page.isPartVisible(csiNavPart)) {
			            	// The flag stops the separator and action from being added again each
			            	// time the menu opens.
			            	if(!_actionAdded) {
			            		if(QuotaContrib.isTracking())
			            			QuotaContrib.debugln("Adding the QuotaInfo menu action to the menu.");
			    			   	manager.add(_actionSeparator);
			    			   	manager.add(_quotaInfo);
			    			   	_actionAdded = true;
			            	}
			            } else {
			            	if(QuotaContrib.isTracking())
			            		QuotaContrib.debugln("Removing the QuotaInfo menu action to the menu.");
		    			   	manager.remove(_quotaInfo);
		    			   	manager.remove(_actionSeparator);
		    	            // Clearing the flag lets the item be added back the next time the view
		    	            // is visible.
		    	            _actionAdded = false;
			            }
					}
				}
			};
			_toolsMenu.addMenuListener(_viewMenuListener);
		} 
	}
	@Override
	public void dispose() {
		if(QuotaContrib.isTracking())
			QuotaContrib.debugln("Disposing the QuotaInfo view menu listener.");
		// Null when the Tools menu was not found at construction.
		if(_toolsMenu != null) {
			// The listener is removed first, so a later menu opening cannot add the item back.
			_toolsMenu.removeMenuListener(_viewMenuListener);
			_toolsMenu.remove(_quotaInfo);
			_toolsMenu.remove(_actionSeparator);
		}
		super.dispose();
	}
}
