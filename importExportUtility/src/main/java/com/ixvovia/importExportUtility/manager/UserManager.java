/*
 * Fetches the signed-in user's details from the JIRA_MY_SELF endpoint and maps them onto
 * UserDetails with Jackson. The result is cached in the static currentUser, which getCurrentUser
 * and getUserProjectList read, so getUser must succeed before either returns data.
 */
package com.ixvovia.importExportUtility.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.UserDetails;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.IOException;
import java.nio.file.attribute.UserPrincipalNotFoundException;

public class UserManager {
	/**
	 * Static, so it is shared by every UserManager instance and by the static getUserProjectList.
	 */
	public static UserDetails currentUser;

	/**
	 * A failed request throws UserPrincipalNotFoundException with the server's message. A parse
	 * failure is logged, returns null and leaves currentUser unchanged.
	 */
	public UserDetails getUser() throws UserPrincipalNotFoundException {
		UserDetails user = null;
		RequestCreator request = new RequestCreator();
		Response response = request.sendGET(Url.getJiraRequestUriOnly(Url.JIRA_MY_SELF, null, null));
		if (response.getIsSuccess()) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode responseJson = mapper.readTree(response.getResponse());
				user = mapper.convertValue(responseJson, UserDetails.class);
				currentUser = user;
			} catch (JsonProcessingException e) {
				MyLogger.error("Error", e);
			} catch (IOException e) {
				MyLogger.error("Error", e);
			}
		} else {
			throw new UserPrincipalNotFoundException(response.getErrorMessage());
		}
		return user;
	}

	public UserDetails getCurrentUser() {
		return currentUser;
	}

	/**
	 * Returns null until getUser has stored a user.
	 */
	public static ProjectDetails[] getUserProjectList() {
		if (currentUser != null) {
			return currentUser.getProjects();
		}
		return null;
	}

}
