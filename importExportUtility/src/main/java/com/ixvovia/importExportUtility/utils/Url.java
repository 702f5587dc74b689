/*
 * Builds request URIs by joining a host with a path template from UrlStateEnum, found by prefix
 * plus a short name, then filling its %s with the path parameter and appending a query string. The
 * public string fields hold those short names: the JIRA_ fields are looked up under the JIRA_
 * prefix, while the QSC_ fields get QC_ in cloud mode and QS_ otherwise. For example, with cloud
 * off and source host H, getQTMRequestUri(QSC_BULK_EXECUTION, "42", null) resolves
 * QS_BULK_EXECUTION and yields H followed by /rest/qtm/latest/utilityapi/42/addBulkTestExecutions.
 */
package com.ixvovia.importExportUtility.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Static state is shared by the whole application. setSourceHost and setCloud must run before any
 * URI is built.
 */
public class Url {
	/**
	 * Calling setCloud(null) makes the isCloud() ternaries in the builders throw
	 * NullPointerException on unboxing.
	 */
	private static Boolean cloud_state = false;
	private static String source_host_url = "";
	private static String jira_Server_version = "";
	/**
	 * Read once from the connectServerPath system property when the class loads;
	 * setConnectServerPath replaces it later.
	 */
	private static String connect_Server_Path = System.getProperty("connectServerPath", "https://qtmcloud.example/utilityapi");
	public static String add_on_key_connect = "com.ixvovia.QmetryTestManager";

	//Jira mapping
	private static String jiraPrefix = "JIRA_";
	private static String cloudPrefix = "QC_";
	private static String serverPrefix = "QS_";
	/**
	 * Values leave out the JIRA_ prefix and must match an enum suffix exactly, so JIRA_MY_SELF
	 * holds MYSELF, which resolves to JIRA_MYSELF.
	 */
	public static String JIRA_LOGIN = "LOGIN";
	public static String JIRA_MY_SELF = "MYSELF";
	public static String JIRA_PERMISSION = "PERMISSION";
	public static String JIRA_GET_PROJECT = "PROJECT";
	public static String JIRA_GET_PRIORITY = "PRIORITY";
	public static String JIRA_BULK_ISSUE = "BULK_ISSUE";
	public static String JIRA_COMPONENT = "COMPONENT";
	public static String JIRA_VERSION = "VERSION";
	public static String JIRA_REST_API_GET_ISSUE_DETAILS = "REST_API_GET_ISSUE_DETAILS";
	public static String JIRA_ISSUE_TYPE_DETAILS = "ISSUE_TYPE_DETAILS";
	public static String JIRA_BOARD = "BOARD";
	public static String JIRA_SPRINT = "SPRINT";
	public static String JIRA_SERVER_INFO = "SERVER_INFO";
	public static String JIRA_ISSUE_EDIT = "ISSUE_EDIT";
	public static String JIRA_ISSUE_ATTACHMENT = "ISSUE_ATTACHMENT";
	//QMETRY mapping
	public static String QSC_CHECK_PLUGIN = "CHECK_PLUGIN";
	public static String QSC_ASSOCIATE_TS_STORY = "ASSOCIATE_TS_STORY";
	public static String QSC_ASSOCIATE_AS_TS = "ASSOCIATE_AS_TS";
	public static String QSC_BULK_STEP_UNIT = "BULK_STEP_UNIT";
	public static String QSC_ADD_BULK_AUTOMATION = "ADD_BULK_AUTOMATION";
	public static String QSC_ADD_BULK_RUN_PLATFORM = "ADD_BULK_RUN_PLATFORM";
	public static String QSC_ADD_RESULT_STATUS = "ADD_RESULT_STATUS";
	public static String QSC_GET_RESULT_STATUS = "GET_RESULT_STATUS";
	public static String QSC_GET_REMOVE_ASSOCIATION = "GET_REMOVE_ASSOCIATION";
	public static String QSC_ADD_PLATFORM = "ADD_PLATFORM";
	public static String QSC_GET_PLATFORM = "GET_PLATFORM";
	public static String QSC_BULK_EXECUTION = "BULK_EXECUTION";
	public static String QSC_REST_API_GET_EXHAUSTIVE_ISSUE_LIST = "REST_API_GET_EXHAUSTIVE_ISSUE_LIST";
	public static String QSC_REST_API_GET_TEST_EXECUTIONS = "REST_API_GET_TEST_EXECUTIONS";
	public static String QSC_CHECK_API_KEY = "CHECK_API_KEY";
	public static String QSC_SYNC_ISSUE = "SYNC_ISSUE";
	public static String QSC_GET_FOLDER_ISSUE = "GET_FOLDER_ISSUE";
	public static String QSC_GET_ABSOULTE_FOLDER_PATH = "GET_ABSOULTE_FOLDER_PATH";
	public static String QSC_SYNC_FOLDER_ISSUE = "SYNC_FOLDER_ISSUE";
	public static String QSC_BLANK_STORY = "BLANK_STORY";


	public static void setSourceHost(String url) {
		source_host_url = url;
	}

	public static String getSourceHost() {
		return source_host_url;
	}
	
	public static String getJira_Server_version() {
		return jira_Server_version;
	}

	public static void setJira_Server_version(String jira_Server_version) {
		Url.jira_Server_version = jira_Server_version;
	}

	public static String getConnectServerPath() {
		return connect_Server_Path;
	}

	public static void setConnectServerPath(String connect_Server_Path) {
		Url.connect_Server_Path = connect_Server_Path;
	}

	public static void setCloud(Boolean state) {
		cloud_state = state;
	}

	public static Boolean isCloud() {
		return cloud_state;
	}

	// Method to create URIs on the Jira host from the JIRA_ entries
	public static URI getJiraRequestUriOnly(String uri, String pathParam,
			HashMap<String, String> reqParam) {
		try {
			// A null pathParam becomes an empty string, so PROJECT with null yields
			// /rest/api/2/project/ with a trailing slash.
			String key = (pathParam != null) ? pathParam : "";
			// valueOf throws IllegalArgumentException for a name with no constant, and only
			// URISyntaxException is caught, so that exception reaches the caller.
			String url = source_host_url
					+ UrlStateEnum.valueOf(jiraPrefix + uri).getApi();
			// A template without %s comes back unchanged and the unused argument is ignored, so
			// cloud entries drop a path parameter that their server twins use.
			url = String.format(url, key);
			url += toQueryString(reqParam);
			// Query values are not encoded, so a value containing a space makes the URI invalid
			// and the method returns null; callers must check for null.
			return new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// Method to create URIs for particular product's cloud as well as on-Premise
	public static URI getQTMRequestUri(String uri, String pathParam,
			HashMap<String, String> reqParam) {
		try {
			String prefix = isCloud() ? cloudPrefix : serverPrefix;
			String key = (pathParam != null) ? pathParam : "";
			String host_url = isCloud() ? connect_Server_Path : source_host_url;
			// SYNC_ISSUE has only a QC_ entry, so asking for it in server mode hits the valueOf
			// exception noted above.
			String url = host_url
					+ UrlStateEnum.valueOf(prefix + uri).getApi();
			url = String.format(url, key);
			url += toQueryString(reqParam);
			return new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Method to create URIs on the Jira host from the cloud or server prefixed entries
	public static URI getJiraRequestUriWithPrefix(String uri,
			String pathParam, HashMap<String, String> reqParam) {
		try {
			String key = (pathParam != null) ? pathParam : "";
			// Makes the same cloud or server prefix choice as getQTMRequestUri but always uses the
			// source host, so QC_CHECK_PLUGIN resolves to its add-ons path there.
			String prefix = isCloud() ? cloudPrefix : serverPrefix;
			String url = source_host_url
					+ UrlStateEnum.valueOf(prefix + uri).getApi();
			url = String.format(url, key);
			url += toQueryString(reqParam);
			return new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins pairs in HashMap iteration order, which need not match insertion order, so {a=1, b=2}
	 * may give ?a=1&b=2 or ?b=2&a=1; a null or empty map gives an empty string.
	 */
	private static String toQueryString(HashMap<String, String> reqParam) {
		String url = "";
		if (reqParam != null && reqParam.size() > 0) {
			url += "?";
			Set<String> keySet = reqParam.keySet();
			Iterator<String> keySetIterator = keySet.iterator();
			while (keySetIterator.hasNext()) {
				String key = keySetIterator.next();
				url += key + "=" + reqParam.get(key);
				if (keySetIterator.hasNext()) {
					url += "&";
				}
			}
		}
		return url;
	}
}
