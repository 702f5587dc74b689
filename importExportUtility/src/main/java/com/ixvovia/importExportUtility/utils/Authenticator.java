/*
 * Authenticates against Jira with HTTP Basic credentials, optionally through a proxy, and on a 200
 * reply stores the token and proxy as static state in RequestCreator for later requests. In cloud
 * mode the source host is first reduced to scheme and authority and the QTM add-on is then checked
 * through QSC_CHECK_PLUGIN. Server mode calls the Jira login endpoint instead and skips the add-on
 * check. Also verifies QTM API keys, logs out of server sessions and logs cookie names. Login
 * outcomes come back as a Response carrying a body or an error message, while checkApiKey reports
 * an invalid key by throwing.
 */
package com.ixvovia.importExportUtility.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.model.AuthenticationHandler;
import com.ixvovia.importExportUtility.model.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;

import javax.naming.AuthenticationException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class Authenticator {

	/**
	 * Returns a Response holding the login reply body on success, or an error message chosen by
	 * status code; I/O failures are only logged, and the Response then has neither.
	 */
	public com.ixvovia.importExportUtility.model.Response session(AuthenticationHandler auth, String proxyHost, String proxyPort) {
		ObjectMapper mapper = new ObjectMapper();
		Response res = new Response();
		try {
			HttpClient httpClient = HttpClientBuilder.create().build();
			HttpGet getRequest = null;

			if(Url.isCloud()){
				
				URL url = new URL(Url.getSourceHost());
				String base = Url.getSourceHost();
				try {
					base = url.toURI().getScheme().concat("://").concat(url.getAuthority());
					Url.setSourceHost(base);
				} catch (URISyntaxException e) {
					// The error text is set, but execution goes on and the request is still sent
					// to the unchanged host.
					res.setErrorMessage("Unable to connect with server. Check url is correct.");
				}
				getRequest = new HttpGet(base);
			}else{
				getRequest = new HttpGet(Url.getJiraRequestUriOnly(Url.JIRA_LOGIN, null, null));
			}
			// Basic scheme: Base64 of "username:password", with the bytes taken in the platform
			// default charset.
			String encoding = "Basic "+Base64.getEncoder().encodeToString(new String(auth.getUsername()+":"+auth.getPassword()).getBytes());
			getRequest.setHeader("Authorization", encoding);
			// A proxy is used only when both host and port are non-empty; the port must parse as
			// an integer.
			if(proxyHost!=null && proxyPort!=null && !proxyHost.isEmpty() && !proxyPort.isEmpty()){
				HttpHost proxy = new HttpHost(proxyHost,Integer.parseInt(proxyPort));
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				getRequest.setConfig(config);
			}
				
			HttpResponse response = httpClient.execute(getRequest);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity responseEntity = response.getEntity();
			
				// set authentication token
				setAuthToken(encoding,proxyHost,proxyPort);
				// verify Plugin is installed or not.
				boolean isAuth = false;
				if (Url.isCloud()) {
					// check that plugin is having valid authentication key or not
					isAuth = checkAddOnAuth(httpClient,encoding,proxyHost,proxyPort);
				} else {
					isAuth = true;
				}
					if (!isAuth) {
						killSession();
						res.setErrorMessage(
								"Unauthorised: Please buy the license for QMetry for Jira to use this utility.");
					} else {				
						// The entity body is read only on this successful, licensed path.
						res.setResponse(EntityUtils.toString(responseEntity));

					}
				} else if (response.getStatusLine().getStatusCode() == 401) {
					res.setErrorMessage("Invalid credentials");
				} else if (response.getStatusLine().getStatusCode() == 403) {
					res.setErrorMessage("Please login to instance for clear captcha check.");
				} else {
					// Any other status gets a generic message, and only when the reply has an
					// entity.
					if (response.getEntity() != null) {
						HttpEntity responseEntity = response.getEntity();
						res.setErrorMessage("Unable to connect with server");
					}
				}
			} catch (UnsupportedEncodingException e) {
				MyLogger.error("Error in authentication", e);
			} catch (ClientProtocolException e) {
				MyLogger.error("Error in authentication", e);
			} catch (IOException e) {
				MyLogger.error("Error in authentication", e);
			}
		return res;
	}

	/**
	 * True only when the add-on check endpoint answers 200; any exception is logged and counts as
	 * not licensed. It reuses the client and proxy settings from session.
	 */
	private boolean checkAddOnAuth(HttpClient httpClient, String encoding,String proxyHost, String proxyPort) {
		boolean isLicensed = false;
		try {
			// The empty key is used outside cloud mode, although session calls this method only in
			// cloud mode.
			String key = Url.isCloud()?Url.add_on_key_connect:"";		
			HttpGet getRequest = new HttpGet(Url.getJiraRequestUriWithPrefix(Url.QSC_CHECK_PLUGIN,key,null));
			getRequest.addHeader("accept", "application/json");
			getRequest.addHeader("content-type", "application/json");
			getRequest.setHeader("Authorization", encoding);
			if(proxyHost!=null && proxyPort!=null && !proxyHost.isEmpty() && !proxyPort.isEmpty()){
				HttpHost proxy = new HttpHost(proxyHost,Integer.parseInt(proxyPort));
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				getRequest.setConfig(config);
			}
			
			HttpResponse response = httpClient.execute(getRequest);
			if (response.getStatusLine().getStatusCode() == 200) {
				isLicensed = true;
			}

		} catch (Exception e) {
			MyLogger.error("Error in checking authentication of QTM addon ", e);
		}
		return isLicensed;
	}

	/**
	 * Fetches Jira server info and stores its "version" text in Url when present; errors are only
	 * printed.
	 */
	private boolean fetchServerVersion() {
		boolean isValid = false;
		try {
			RequestCreator req = new RequestCreator();
			Response response = req.sendGET(Url.getJiraRequestUriOnly(Url.JIRA_SERVER_INFO,null,null));
			ObjectMapper mapper = new ObjectMapper();
			if (response.getIsSuccess()) {
				ObjectNode res = (ObjectNode) mapper.readTree(response.getResponse());
				if (res.has("version")) {
					Url.setJira_Server_version(res.get("version").asText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;
	}
	
	
	/**
	 * Returns true when the key is accepted; a rejected key raises AuthenticationException. In
	 * server mode, a failure whose error code is not 401 returns false instead.
	 */
	public boolean checkApiKey(String apikey,String userkey) throws Exception {
		MyLogger.debug("Verifying Api Key for user: "+userkey);	
		boolean isValid = false;
		HashMap<String, String> param = new HashMap<>();
		param.put("user_key", userkey);
		if(Url.isCloud()){
			// The cloud base URL is URL-encoded before being added as a query parameter.
			param.put("baseUrl", URLEncoder.encode(Url.getSourceHost(),"UTF-8"));
		}
		RequestCreator req = new RequestCreator();
		Response response = req.sendGET(Url.getQTMRequestUri(Url.QSC_CHECK_API_KEY,null,param));
		if(response.getIsSuccess()){
			if(Url.isCloud()){
				ObjectMapper mapper = new ObjectMapper();
				JsonNode res = mapper.readTree(response.getResponse());
				// In cloud mode a successful reply can still reject the key through a non-null
				// errorMessage field.
				if(res.hasNonNull("errorMessage")){
					throw new AuthenticationException("Invalid Api Key.");
				}
			}
			isValid = true;
		}else{
			if(Url.isCloud()){
				throw new AuthenticationException("Invalid Api Key.");
			}else{
				ObjectMapper mapper = new ObjectMapper();
				ObjectNode error = (ObjectNode) mapper.readTree(response.getErrorMessage());
				// toString on a numeric node gives 401 but on a text node gives the value in
				// quotes, so only a numeric errorCode of 401 matches here.
				if(error.get("error").get("errorCode").toString().equals("401")){
					throw new AuthenticationException("Invalid Api Key.");
				}
			}
		}
		return isValid;
	}

	/**
	 * Only server mode logs out, by sending DELETE to the login endpoint with the stored Basic
	 * token; 204 is the success code, and errors are only logged.
	 */
	public void killSession() {
		if(!Url.isCloud()){
			MyLogger.debug("Performing logout from utility.");
			HttpClient httpClient = HttpClientBuilder.create().build();
			HttpDelete delete = new HttpDelete(Url.getJiraRequestUriOnly(Url.JIRA_LOGIN, null, null));
			delete.setHeader("Authorization", RequestCreator.basicAuthToken);
			try {
				HttpResponse response = httpClient.execute(delete);
				Integer statusCode = response.getStatusLine().getStatusCode();
				MyLogger.debug("Logout response: " + statusCode);
				if(statusCode==204){
					MyLogger.debug("Logout successfully.");
				}
			} catch (ClientProtocolException e) {
				MyLogger.error("Error in logout" , e);
			} catch (Exception e) {
				MyLogger.error("Error in logout" , e);
			}
		}
	}

	/**
	 * Builds a log line only: for each header, the first element's name is kept and its value
	 * replaced, so JSESSIONID=abc becomes JSESSIONID=***;.
	 */
	public void setCookie(Header[] headers) {
		RequestCreator req = new RequestCreator();
		String cookie = "";
		for (Header header : headers) {
			HeaderElement[] elements = header.getElements();
			if (elements[0].getName() != null && !elements[0].getName().isEmpty() && elements[0].getValue() != null
					&& !elements[0].getValue().isEmpty()) {
				// cookie values are masked in the log
				cookie += elements[0].getName() + "=***;";
			}
		}
		MyLogger.debug("Cookie added :- " + cookie);
	}

	/**
	 * Sets process-wide state in RequestCreator; with no proxy given it resets the proxy to a null
	 * host with port 8080, which clears any earlier proxy.
	 */
	public void setAuthToken(String token,String proxyHost,String proxyPort) {
		RequestCreator req = new RequestCreator();
		RequestCreator.setBasicAuthToken(token);
		if(proxyHost!=null && proxyPort!=null && !proxyHost.isEmpty() && !proxyPort.isEmpty()) {
			RequestCreator.setProxy(proxyHost,Integer.parseInt(proxyPort));
		}else {
			RequestCreator.setProxy(null,8080);
		}
	}

}
