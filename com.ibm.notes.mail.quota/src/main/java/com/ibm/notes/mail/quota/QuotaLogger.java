/*
 * Wraps one shared java.util.logging logger with static helpers that log under a caller's class
 * name as the source class. Each overload checks the level first, so no message text is built for
 * disabled levels.
 */
package com.ibm.notes.mail.quota;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QuotaLogger {
	
    /**
     * The logger is named after the package and bound to the package's resource bundle, so
     * formatters can use each message text as a key into that bundle.
     */
    private static Logger _logger = Logger.getLogger(QuotaLogger.class.getPackage().getName(), "com.ibm.notes.mail.quota"); //$NON-NLS-1$
    
    /**
     * The private constructor allows only static use.
     */
    private QuotaLogger() {
    	
    }
    
    public static final Logger get() {
    	return _logger;  
    }
    
    /**
     * Joins the parts with ", ". For example {"a", "b", "c"} becomes "a, b, c", and an empty array
     * logs an empty message.
     */
    public static void log(Class clazz, Level level, String[] messages) {
    	if (!_logger.isLoggable(level))
			return;
    	StringBuffer message = new StringBuffer();
    	for (int i=0; i < messages.length; i++) {
    		if (i > 0)
    			message.append(", "); //$NON-NLS-1$
    		message.append(messages[i]);
    	}
    	// The class name is the record's source class and the joined text its message.
    	_logger.logp(level, clazz.getName(), null, message.toString());
    }
    
    public static void log(Class clazz, Level level, String message) {
    	if (!_logger.isLoggable(level))
			return;
    	_logger.logp(level, clazz.getName(), null, message);
    }
    
    public static void log(Class clazz, Level level, String message, String extra) {
    	if (!_logger.isLoggable(level))
			return;
    	// ("Quota", "full") logs "Quota, full".
    	_logger.logp(level, clazz.getName(), null, message + ", " + extra); //$NON-NLS-1$
    }
    
    public static void log(Class clazz, Level level, String message, int extra) {
    	if (!_logger.isLoggable(level))
			return;
    	// There is no separator, so ("Used ", 42) logs "Used 42".
    	_logger.logp(level, clazz.getName(), null, message + extra);
    }

}
