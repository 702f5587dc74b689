/*
 * Keeps user settings in a Java Preferences node, encrypting each key and value through
 * EncryptionDecryptionAES on the way in and decrypting values on the way out, so callers deal only
 * in plain strings. One lazily created instance is shared through getInstance, and every failure
 * is logged through MyLogger and swallowed rather than thrown.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.controller.Main;

import java.util.prefs.Preferences;

public class Preference 
{
	private static Preference instance;
	private Preferences prefs = Preferences.userNodeForPackage(Main.class);

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static Preference getInstance() {
		if (instance == null) {
			synchronized (Preference.class) {
				if (instance == null) {
					instance = new Preference();
				}
			}
		}
		return instance;
	}

	public String getPref(String key, String defaultValue) {
		String retVal = defaultValue;
		try{
		String encKey =  EncryptionDecryptionAES.encrypt(key);
		String encPref = prefs.get(encKey, defaultValue);
		// An empty stored value counts as unset and leaves the caller's default in place; if
		// encryption or decryption throws, that same default is returned.
		if(!(encPref.isEmpty()))
			retVal = EncryptionDecryptionAES.decrypt(encPref);
		}catch(Exception e){
			MyLogger.error("error in Preference"+e.getMessage(),e);
		}
		return retVal;
	}
	
	public void putPref(String key,String value){
		String encPref = value;
		try{
		String encKey =  EncryptionDecryptionAES.encrypt(key);
		encPref =  EncryptionDecryptionAES.encrypt(value);
		prefs.put(encKey, encPref);
		}catch(Exception e){
			MyLogger.error("error in Preference"+e.getMessage(),e);
		}
	}

	public void removePref(String key){
		try{
		String encKey =  EncryptionDecryptionAES.encrypt(key);
		prefs.remove(encKey);
		}catch(Exception e){
			MyLogger.error("error in Preference"+e.getMessage(),e);
		}
	}
	public Preferences getPrefs() {
		return prefs;
	}

	public void setPrefs(Preferences pref) {
		this.prefs = pref;
	}

	public boolean isRemembered() {
		try{
		String isRemembered = Preference.getInstance().getPref("isRemembered", "false");
		return Boolean.parseBoolean(isRemembered);
		}catch(Exception e){
			MyLogger.error("error in Preference"+e.getMessage(),e);
		}
		return false;
	}

}
