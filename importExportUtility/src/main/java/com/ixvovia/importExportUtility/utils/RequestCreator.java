/*
 * Sends GET, POST, PUT and multipart upload requests with Apache HttpClient and wraps the reply in
 * a Response, with the body in response on success and in errorMessage otherwise. Headers are
 * chosen by matching the URL's prefix against Url.getSourceHost and Url.getConnectServerPath,
 * using the static apiKey, basicAuthToken and proxy settings. Those settings are shared by all
 * instances and must be set before a request is sent. Each call builds a fresh client, so no
 * connection state carries over between requests.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.model.Response;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class RequestCreator {

	public static String apiKey = null;
	public static String basicAuthToken = null;
	public static String proxyHost = null;
	/**
	 * Used only when proxyHost is non-null; the 8080 default applies until setProxy runs.
	 */
	public static int  proxyPort = 8080;

	public static String getBasicAuthToken() {
		return basicAuthToken;
	}

	public static void setBasicAuthToken(String basicAuthToken) {
		RequestCreator.basicAuthToken = basicAuthToken;
	}
	
	public static void setProxy(String proxyHost,int proxyPort) {
		RequestCreator.proxyHost = proxyHost;
		RequestCreator.proxyPort = proxyPort;
	}

	/**
	 * Returns null rather than an empty Response when the request throws, because the Response is
	 * created only after execute succeeds; only status 200 counts as success.
	 */
	@SuppressWarnings("deprecation")
	public Response sendGET(URI url) {

		MyLogger.debug("Sending GET request to : "+url);
	    HttpClient httpClient = HttpClientBuilder.create().build();
		Response res=null;
		HttpGet getRequest = new HttpGet(url);
		
		if(proxyHost != null){
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			getRequest.setConfig(config);
		}

		// While the source host is still the empty default, startsWith matches every URL, so every
		// request carries the Authorization header; the token is sent verbatim as the whole header
		// value.
		if (url.toString().startsWith(Url.getSourceHost())){
			getRequest.setHeader("Authorization", basicAuthToken);
			// On the source host the apiKey header is added only for paths containing
			// /utilityapi/; the connect server gets it from the next block instead.
			if(url.toString().contains("/utilityapi/"))
				getRequest.addHeader("apiKey",apiKey);
		}
		if(url.toString().startsWith(Url.getConnectServerPath())){
			getRequest.addHeader("apiKey",apiKey);
		}
		try {
			HttpResponse response = httpClient.execute(getRequest);
			res = new Response();
			Integer statusCode = response.getStatusLine().getStatusCode();
			HttpEntity responseEntity = response.getEntity(); 
			String respStr = EntityUtils.toString(responseEntity);
			// Any other status, such as 201, puts the body text into errorMessage instead.
			if(statusCode == 200){
				res.setResponse(respStr);
			}else{
				res.setErrorMessage(respStr);
				MyLogger.debug("Response received: Code:" + statusCode+", "+respStr);
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			MyLogger.error("Unable to send GET request", e);
		} catch (IOException e) {
			e.printStackTrace();
			MyLogger.error("Unable to send GET request", e);
		} catch (Exception e) {
			e.printStackTrace();
			MyLogger.error("Error in sendGET: ",e);
		}
		return res;
		
	}
	
	/**
	 * Unlike sendGET, a failed request still returns a non-null empty Response, and both 200 and
	 * 201 count as success.
	 */
	@SuppressWarnings("deprecation")
	public Response sendPOST(URI url,String requestParam)throws Exception {
		
		MyLogger.debug("Sending POST request to : "+url);

	    HttpClient httpClient = HttpClientBuilder.create().build();
		Response res = new Response();
		HttpPost postRequest = new HttpPost(url);
		if (url.toString().startsWith(Url.getSourceHost())){
			postRequest.setHeader("Authorization", basicAuthToken);
			postRequest.setHeader("Content-Type", "application/json;charset=UTF-8");
			if(url.toString().contains("/utilityapi/"))
				postRequest.addHeader("apiKey",apiKey);
		}

		if(url.toString().startsWith(Url.getConnectServerPath())){
			postRequest.setHeader("apiKey", apiKey);
		}
		
		if(proxyHost != null){
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			postRequest.setConfig(config);
		}
		

		
		// A null requestParam is rejected by StringEntity before the try block, so that exception
		// reaches the caller instead of being logged.
		StringEntity input = new StringEntity(requestParam, "UTF-8");
		input.setContentEncoding("UTF-8");
		input.setContentType("application/json");
		postRequest.setEntity(input);
		try {
			HttpResponse response = httpClient.execute(postRequest);
			Integer statusCode = response.getStatusLine().getStatusCode();
			HttpEntity responseEntity = response.getEntity(); 
			String respStr = EntityUtils.toString(responseEntity);
			if (statusCode == 200 || statusCode == 201) {
				res.setResponse(respStr);
			} else {
					if (response.getEntity() != null) {
						res.setErrorMessage(respStr);
						MyLogger.debug("Response received: Code:" + statusCode + ", " + respStr);
					}
					
				}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			MyLogger.error("Unable to send POST request", e);
		} catch (IOException e) {
			e.printStackTrace();
			MyLogger.error("Unable to send POST request", e);
		} catch (Exception e) {
			e.printStackTrace();
			MyLogger.error("Error in sendPOST: ",e);
		}
		return res;
		
	}
	
	
	/**
	 * Sends no apiKey to the connect server path and never reads the reply body: status 204 yields
	 * an empty response string, while any other status with an entity yields an empty
	 * errorMessage, so callers tell success apart by which field is set.
	 */
	public Response sendPUT(URI url,String requestParam)throws Exception {
		
		MyLogger.debug("Sending PUT request to : "+url);

	    HttpClient httpClient = HttpClientBuilder.create().build();
		Response res = new Response();
		HttpPut putRequest = new HttpPut(url);
		if (url.toString().startsWith(Url.getSourceHost())){
			putRequest.setHeader("Authorization", basicAuthToken);
			if(url.toString().contains("/utilityapi/"))
				putRequest.addHeader("apiKey",apiKey);
		}
		
		if(proxyHost != null){
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			putRequest.setConfig(config);
		}
		

		
		// The explicit UTF-8 keeps non-ASCII characters in the JSON body intact, as in sendPOST.
		StringEntity input = new StringEntity(requestParam, "UTF-8");
		input.setContentType("application/json");
		putRequest.setEntity(input);
		try {
			HttpResponse response = httpClient.execute(putRequest);
			Integer statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 204) {
				res.setResponse("");
			} else {
					if (response.getEntity() != null) {
						res.setErrorMessage("");
					}
					
				}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			MyLogger.error("Unable to send POST request", e);
		} catch (IOException e) {
			e.printStackTrace();
			MyLogger.error("Unable to send POST request", e);
		} catch (Exception e) {
			e.printStackTrace();
			MyLogger.error("Error in sendPOST: ",e);
		}
		return res;
		
	}
	
	/**
	 * Has no try block, so any I/O failure propagates to the caller; no proxy or apiKey is
	 * applied, and the file travels as a multipart part named file.
	 */
	public Response uploadFile(URI url,File file)throws Exception {
		Response res = new Response();
	    HttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost uploadFile = new HttpPost(url);
		// Added to every upload whatever the host, unlike the Authorization header below, which is
		// sent only to the source host.
		uploadFile.addHeader("X-Atlassian-Token", "no-check");
		if (url.toString().startsWith(Url.getSourceHost()))
			uploadFile.setHeader("Authorization", basicAuthToken);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addPart("file", new FileBody(file));
	    HttpEntity multipart = builder.build();
	    uploadFile.setEntity(multipart);
	    HttpResponse response = httpClient.execute(uploadFile);
	    Integer statusCode = response.getStatusLine().getStatusCode();
		HttpEntity responseEntity = response.getEntity(); 
		String respStr = EntityUtils.toString(responseEntity);
		if(statusCode == 200 || statusCode == 201){
			res.setResponse(respStr);
		}else{
			if(response.getEntity() != null){
				res.setErrorMessage(respStr);
				MyLogger.debug("Response received: Code:" + statusCode+", "+respStr);
			}
		}
	    return res;
	}
	
}
