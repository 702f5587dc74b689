/*
 * Signs a user in and keeps their login settings in the shared Preference store. authenticateUser
 * opens a session through Authenticator, and only if that succeeds does it load the user from
 * UserManager, check the API key against the user's key and attach the project list. The static
 * helpers write and clear the remembered credentials, while getSavedUserCredentials and getcloud
 * read them back.
 */
package com.ixvovia.importExportUtility.manager;

import com.ixvovia.importExportUtility.model.AuthenticationHandler;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.UserDetails;
import com.ixvovia.importExportUtility.utils.Authenticator;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.Preference;
import com.ixvovia.importExportUtility.utils.RequestCreator;

import java.nio.file.attribute.UserPrincipalNotFoundException;

import javax.naming.AuthenticationException;

public class AuthenticationManager {

  

    /**
     * Returns the user with projects attached, or throws AuthenticationException carrying the
     * session's error message on failure, or a fixed message when the key check fails.
     */
    public UserDetails authenticateUser(AuthenticationHandler authenticationHandler, String apiKey, String proxyHost, String proxyPort)
            throws AuthenticationException, UserPrincipalNotFoundException, Exception {

        MyLogger.debug("Authenticating user " + authenticationHandler.getUsername());

        Authenticator authenticator = new Authenticator();

        UserDetails user = null;

        // The proxy host and port are handed straight to the session call, so null or empty values
        // go through as given.
        Response authenticationResponse = authenticator.session(authenticationHandler,proxyHost,proxyPort);

        if (authenticationResponse.getIsSuccess()) {
        
        	user = new UserManager().getUser();
        	
        	// This static field is shared by every RequestCreator user, and it is assigned before
        	// the key check, so it stays set even when the check below throws.
        	RequestCreator.apiKey = apiKey;
        	
        	if(!authenticator.checkApiKey(apiKey,user.getKey())){
        		throw new AuthenticationException("Unauthorised: Please buy the license for QMetry for Jira to use this utility.");
        	}
        	

            // A failure to load projects does not fail the login; the user is still returned with
            // a null project list and the error is logged.
            try {
                user.setProjects(new ProjectManager().getProjects());
            } catch (Exception e) {
                user.setProjects(null);
                MyLogger.error("Error in getting projects", e);
            }

            return user;

        } else {
            throw new AuthenticationException(authenticationResponse.getErrorMessage());
        }
    }

    public void logout(String uri) {
        new Authenticator().killSession();
    }

    /**
     * Writes all eight entries and sets isRemembered to "true"; cloud is stored as the text "true"
     * or "false", and a null Boolean would throw NullPointerException when unboxed.
     */
    public static void saveUserCredentials(String username, String password, String apikey, Boolean cloud, String proxyHost, String proxyPort) {
        Preference.getInstance().putPref("username", username);
        Preference.getInstance().putPref("password", password);
        Preference.getInstance().putPref("apikey", apikey);
        Preference.getInstance().putPref("isRemembered", "true");
        if (cloud) {
            Preference.getInstance().putPref("cloud", "true");
        } else {
            Preference.getInstance().putPref("cloud", "false");
        }
        Preference.getInstance().putPref("proxyhost", proxyHost);
        Preference.getInstance().putPref("proxyport", proxyPort);
    }

    /**
     * When nothing was saved, both fields come back as empty strings rather than null.
     */
    public AuthenticationHandler getSavedUserCredentials() {
        String userName = Preference.getInstance().getPref("username", "");
        String password = Preference.getInstance().getPref("password", "");
        return new AuthenticationHandler(userName, password);
    }

    public String getcloud() {
        return Preference.getInstance().getPref("cloud", "");
    }

    /**
     * Does nothing unless the store reports the credentials as remembered.
     */
    public static void removeSavedCredentials() {
        if (Preference.getInstance().isRemembered()) {
            Preference.getInstance().removePref("username");
            Preference.getInstance().removePref("password");
            Preference.getInstance().removePref("apikey");
            Preference.getInstance().removePref("isRemembered");
            Preference.getInstance().removePref("proxyhost");
            Preference.getInstance().removePref("proxyport");
        }
    }
}
