/*
 * Reads the mail quota policy settings through a managed-settings scope and caches each one on
 * first use. The three getters share one lazily created scope and read the
 * "com.ibm.notes.mail.quota" node. When a key is absent they fall back to their defaults. Once a
 * wrapper field is non-null it is returned without another lookup, so this instance does not see
 * later policy changes. The warning text comes from the desktop settings node instead, is read on
 * every call, and has its escaped line breaks turned into real ones.
 */
package com.ibm.notes.mail.quota.services;

import com.ibm.notes.mail.quota.contrib.QuotaContrib;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class QuotaPolicy {
	private static final String AUTO_UPDATE_INTERVAL = "UpdateIntervalForMailQuota";
	private static final String REFRESH_ON_HOVER = "RefreshOnHoverForMailQuota";
	private static final String SHOW_MAIL_QUOTA = "ShowMailQuota";

	private static final String DESKTOP_SETS = "com.ibm.notes.desktopsets";

	private final int DEFAULT_INTERVAL_MINUTES = -1;
	private final boolean DEFAULT_SHOW_MAIL_QUOTA = true;
	private final boolean DEFAULT_REFRESH_ON_HOVER = false;

	/**
	 * A null wrapper means the setting has not been fetched yet; a fetched value is never null.
	 */
	private Integer _autoUpdateInterval = null;
	private Boolean _refreshOnHover = null;
	private Boolean _showMailQuota = null;

	private ManagedSettingsScope _mss = null;

	public int getAutoUpdateInterval() {
		if (_autoUpdateInterval == null) {
			_autoUpdateInterval = fetchPolicySettingInteger(AUTO_UPDATE_INTERVAL, DEFAULT_INTERVAL_MINUTES);
			if (QuotaContrib.isTracking()) {
				QuotaContrib.debugln("QuotaPolicy: fetched " +
						AUTO_UPDATE_INTERVAL + " value: "
						+ _autoUpdateInterval);
			}
		}
		return _autoUpdateInterval;
	}

	public boolean isRefreshOnHover() {
		if (_refreshOnHover == null) {
			_refreshOnHover = fetchPolicySettingBoolean(REFRESH_ON_HOVER, DEFAULT_REFRESH_ON_HOVER);
			if (QuotaContrib.isTracking()) {
				QuotaContrib.debugln("QuotaPolicy: fetched " +
						REFRESH_ON_HOVER + " value: "
						+ _refreshOnHover);
			}
		}
		return _refreshOnHover;
	}

	public boolean isShowMailQuota() {
		if (_showMailQuota == null) {
			_showMailQuota = fetchPolicySettingBoolean(SHOW_MAIL_QUOTA, DEFAULT_SHOW_MAIL_QUOTA);
			if (QuotaContrib.isTracking()) {
				QuotaContrib.debugln("QuotaPolicy: fetched " + SHOW_MAIL_QUOTA
						+ " value: " + _showMailQuota);
			}
		}
		return _showMailQuota;
	}

	private Boolean fetchPolicySettingBoolean(String settingToFetch,
			boolean defaultValue) {
		IEclipsePreferences node = getManagedSettingsScope().getNode(
				"com.ibm.notes.mail.quota");

		return new Boolean(node.getBoolean(settingToFetch, defaultValue));
	}

	private Integer fetchPolicySettingInteger(String settingToFetch,
			int defaultValue) {
		IEclipsePreferences node = getManagedSettingsScope().getNode(
				"com.ibm.notes.mail.quota");

		return new Integer(node.getInt(settingToFetch, defaultValue));
	}

	public ManagedSettingsScope getManagedSettingsScope() {
		if (_mss == null) {
			_mss = new ManagedSettingsScope();
		}
		return _mss;
	}

	/**
	 * Not cached, so each call reads the node again; returns null when the key is not set.
	 */
	public String getQuotaWarningText(){
		String text = null;

		IEclipsePreferences node = getManagedSettingsScope().getNode(DESKTOP_SETS);

		text = node.get("QUOTAWARNINGTEXT", null);
		text = replaceReturnText(text);

		return text;
	}

	private String replaceReturnText(String text){
		if (text == null){
			return null;
		}

		StringBuffer buff = new StringBuffer();
		Pattern p = null;
		Matcher m = null;
		// Matches either two literal backslashes or a backslash followed by n, trying the pair
		// first: text a\nb becomes a, a line break, b, while text \\n becomes a single backslash
		// followed by n.
		p = Pattern.compile("\\\\\\\\|\\\\n");
		m = p.matcher(text);

		while (m.find()){
			//Need to match to \\ or \n, \\ matched will be used as escape path
			String subStr = text.substring(m.start(), m.end());
			if ("\\\\".equals(subStr)){
				// In a replacement string a backslash escapes the next character, so this writes
				// one backslash.
				m.appendReplacement(buff, "\\\\");
			} else {
				m.appendReplacement(buff, "\n");
			}
		}

		m.appendTail(buff);

		return buff.toString();
	}
}
