package com.ibm.notes.mail.quota.widget;

import com.ibm.csi.types.MailQuota;
import com.ibm.directoryservices.domino.Name;
import com.ibm.directoryservices.domino.NameSyntaxException;
import com.ibm.notes.mail.quota.QuotaPlugin;
import com.ibm.notes.mail.quota.contrib.QuotaContrib;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Opens the quota popup for _thermometer on request. _thermometer must be set before
 * displayQuotaInDialog is called.
 */
public class QuotaDisplay {

	public Thermometer _thermometer;
	/**
	 * Set while a fetch or dialog is pending so that repeated requests are ignored. It is cleared
	 * when the UI job ends, or when the fetch fails before that job is scheduled.
	 */
	private boolean _displayingDialog = false;
	private QuotaContrib _contrib = null;
	
	public QuotaDisplay(Composite parent, int type,QuotaContrib contrib) {
			_contrib = contrib;
			if( QuotaContrib.isTracking() ){
				QuotaContrib.debugln("QuotaDisplay entering constructor"); //$NON-NLS-1$
			}
			if( QuotaContrib.isTracking() ){
				QuotaContrib.debugln("QuotaDisplay exiting constructor"); //$NON-NLS-1$
			}
	}

	/**
	 * The quota is fetched in a background system job. The dialog is then shown from a UIJob,
	 * because SWT widgets may only be touched on the UI thread.
	 */
	public void displayQuotaInDialog() {
		if( !_displayingDialog ) {
            _displayingDialog = true;
		
			Job quotaDialogJob = new Job("Quota dialog job") { //$NON-NLS-1$
			
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// The UI job clears the flag once it is scheduled; until then it is cleared here.
					boolean uiJobScheduled = false;
					try {
						// Grab mail quota object from the mail quota API
						if( QuotaContrib.isTracking() ){
							QuotaContrib.debugln("Fetching data using IMailQuotaDelegate"); //$NON-NLS-1$
						}
						final MailQuota mq = _thermometer.getQuotaService().getMailQuota(_thermometer.getDbUrl());
						// Only a positive quota size counts as a quota. A null result, or a size of
						// zero or less, goes to the message branch instead.
						final boolean hasQuota = (mq != null && mq.getQuotaSize() > 0);
					
						// Convert mail server name to a common name
						String parsedServerName = ""; //$NON-NLS-1$
						// The server name is parsed only when there is no quota, because only the
						// no-quota message uses it.
						if (mq != null
						        && Thermometer.isValidServerName(mq.getServerName()) && mq.getQuotaSize() <= 0)
						{
						    Name name = null;
						    try {
						        name = new Name(mq.getServerName());
						    }
						    catch (NameSyntaxException e) {
						        if (QuotaContrib.getLOGGER().isLoggable(Level.SEVERE)) {
							         LogRecord rec = new LogRecord(Level.SEVERE, "err.quotadisplay.displayQuotaInDialog.NameSyntaxException"); //$NON-NLS-1$
				                     rec.setLoggerName(QuotaContrib.getLOGGER().getName());
				                     rec.setResourceBundle(QuotaContrib.getLOGGER().getResourceBundle());
				                     rec.setResourceBundleName(QuotaContrib.getLOGGER().getResourceBundleName());
				                     rec.setThrown(e);
				                     QuotaContrib.getLOGGER().log(rec);
							    }
						    }
	                        // if there isn't a common name, go with what we get back from BE
	                        parsedServerName = name != null ? name.getCommon() : mq.getServerName();
						}
						final String serverNameFinal = parsedServerName;
					
						// Take the action back to the UI thread
						final UIJob quotaDialogUIJob = new UIJob("Quota dialog UI job") { //$NON-NLS-1$
					
							@Override
							public IStatus runInUIThread(IProgressMonitor m) {
							
								try {
									// display quota thermometer if the user has a quota
									if (hasQuota) {
										Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

										// create thermometer with mail server data
										Thermometer thermometer = new Thermometer(shell,_thermometer);
										// The new thermometer takes the fetched quota when it is not yet
										// initialized, or when the source thermometer lacks usage, limit
										// or server name.
										if( !( thermometer.isInitialized() ) ||
											( _thermometer.getCurrentUsage() == 0 ||
											_thermometer.getQuotaLimit() == 0 ||
											!Thermometer.isValidServerName(_thermometer.getServerName()) ) )
										{
									    	thermometer.setMailQuota(mq);
											thermometer.setInitialized(true);
										}
								
										// trigger thermometer popup dialog
										QuotaDialog thermometerDialog = new QuotaDialog(shell);
										thermometerDialog.setThermometer(thermometer);
										thermometerDialog.setSkin(_contrib.getThermometerHoverSkin());
										thermometerDialog.setQuotaPolicy(_thermometer.getQuotaPolicy());
										// The dialog is opened only while both the shell and the source
										// thermometer are alive. Because it blocks, the copy is disposed
										// only after the dialog closes.
										if( !shell.isDisposed() && !_thermometer.isDisposed() ){
											thermometerDialog.setBlockOnOpen(true);
											thermometerDialog.open();
										}
										// The temporary thermometer is disposed whether or not the dialog
										// was shown.
										thermometer.dispose();
									}
									// no quota to display
									else {
										Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
										String msg = null;

										// display default quota dialog
										if (mq == null) {
								            msg = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quotadisplay.noserver"); //$NON-NLS-1$
										// display default quota dialog with mail server name
								        } else if (Thermometer.isValidServerName(serverNameFinal)
		                                        && mq.getQuotaSize() <= 0) {
		                                    msg = QuotaPlugin.getResourceString("com.ibm.notes.mail.quota.quotadisplay.noquota", serverNameFinal); //$NON-NLS-1$
		    	                            _thermometer.setDisplayType(QuotaDisplayType.NONE);
								            _thermometer.redraw();
								            _thermometer.removeMenuItem();
									        _thermometer.getQuotaContrib().removeContributor();
								        }
						        
										// display quota dialog
										if ( msg != null && msg.length() > 0 ) {
									        MessageDialog.openWarning(shell,
		                                            shell.getText(),
		                                            msg);
										}
									}
								} finally {
									_displayingDialog = false;
								}
								return Status.OK_STATUS;
							}
						};
						quotaDialogUIJob.schedule();					
						uiJobScheduled = true;
					} finally {
						if (!uiJobScheduled) {
							_displayingDialog = false;
						}
					}
					
					return Status.OK_STATUS;
				}
			};
			// A system job does not show in the progress UI.
			quotaDialogJob.setSystem(true);
			quotaDialogJob.schedule();
		}
	}
		
	public void dispose() {
		// The field is cleared, so calling dispose again does nothing.
		if (_thermometer != null)
		{
			if (!_thermometer.isDisposed())
			{
				_thermometer.dispose();
			}
			_thermometer = null;
		}
	}
	public Thermometer getThermometer() {
		return _thermometer;
	}
	
	
	public void setThermometer(Thermometer thermometer) {
		_thermometer = thermometer;
	}

	public QuotaContrib getContrib(){
		return _contrib;
	}
	
}
