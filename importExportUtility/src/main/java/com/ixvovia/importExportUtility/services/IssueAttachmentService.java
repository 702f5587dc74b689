/*
 * For a standard file, walks the imported issue rows and picks each row with a Jira issue id and a
 * non-empty attachment path. That path is resolved under the base folder kept in user preferences,
 * and every regular file found directly in that folder is uploaded to the issue's attachments.
 * Successful uploads are counted and reported; failed uploads and skipped paths are only logged,
 * and errorFlagObj is not touched. For a non-standard file it only reports that there are no
 * attachments. The task returns true in both cases.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class IssueAttachmentService extends Service<Boolean>{
	
	IssueMapping issueMapping = IssueMapping.getInstance();
	RequestCreator request = new RequestCreator();
	ObjectMapper mapper = new ObjectMapper();
	RequestCreator req = new RequestCreator();
	ObjectNode errorFlagObj;
	Preferences pref = Preferences.userRoot();
	private boolean isStandardFile;
	
	public IssueAttachmentService(ObjectNode errorFlagObj,boolean isStandardFile) {
		this.errorFlagObj = errorFlagObj ;
		this.isStandardFile = isStandardFile;
	}

	protected Task<Boolean> createTask() {

		Task<Boolean> task = new Task<Boolean>() {
			protected Boolean call() throws Exception {
				if(isStandardFile){
				RequestCreator requestCreater = new RequestCreator();
				Map<String, FileRowIssue> issueCollection = issueMapping.getIssueCollectionMap();
				int total = issueCollection.size();
					int completed = 0;
				int uploadedFileCount = 0;
					updateProgress(completed, total);
					updateMessage("Uploading...");
					for (String key : issueCollection.keySet()) {
						FileRowIssue issueobj = issueCollection.get(key);
						if ((issueobj.getJiraIssueId() != null) && (issueobj.getAttachmentPath() != null)
								&& (!issueobj.getAttachmentPath().isEmpty())) {
							// The base folder is read for each row from the DEFAULT_PATH_SELECT
							// preference, and is empty when unset.
							String basePath = pref.get("DEFAULT_PATH_SELECT", "");
							String path = basePath;
							// Joins with exactly one slash: with base "/data", both "docs/a" and
							// "/docs/a" become "/data/docs/a".
							if (issueobj.getAttachmentPath().startsWith("/"))
								path = path + issueobj.getAttachmentPath();
							else
								path = path + "/" + issueobj.getAttachmentPath();
						File file = new File(path);
						// A path that leaves the base, e.g. through "..", or that does not exist
						// is skipped and logged.
						if (isInsideBase(basePath, path) && file.exists()) {
							// Only a folder is read; an attachment path naming a single file goes
							// to the else branch below and is not uploaded.
							if (file.isDirectory()) {
								// A folder that cannot be listed gives null: no file of it is uploaded.
								File[] listOfFiles = file.listFiles();
								for (File singleFile : listOfFiles == null ? new File[0] : listOfFiles) {
									// Subfolders are skipped, so the walk is one level deep.
									if (singleFile.isFile()) {

										Response response = requestCreater
												.uploadFile(
														Url.getJiraRequestUriOnly(Url.JIRA_ISSUE_ATTACHMENT, issueobj.getJiraIssueId(), null),
									singleFile);
							// A failed upload is logged with the issue key and leaves the count
							// unchanged.
							if (response.getIsSuccess()) {
									uploadedFileCount++;
									MyLogger.debug("file uploaded success :- " + path);
											} else {
									LogManager.getInstance()
												.writeData("error in uploading file at issue :-" + issueobj.getJiraIssueKey());
								}
							}
							}
						} else {
							MyLogger.debug("path is not valid dir" + path);
						}
							} else
								MyLogger.debug("diractory not found at path" + path);				
					}
				// Progress moves once per row, skipped rows included, so it ends at total.
				completed++;
						updateProgress(completed, total);
					updateMessage(uploadedFileCount + " Files Uploaded.");
				}
					MyLogger.debug(uploadedFileCount + " Files Uploaded.");
					LogManager.getInstance().writeData(uploadedFileCount + " Files Uploaded.");
					LogManager.getInstance().writeData("Completed");
					updateProgress(1, 1);
				}else {
					LogManager.getInstance().writeData("No attachments");
					MyLogger.debug("No attachments");
					updateMessage("No attachments");
					LogManager.getInstance().writeData("Completed");
					updateProgress(1, 1);
				}
				return true;
			}
		};
		return task;
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
	 * first. Path.startsWith compares whole name elements, so "/data2" is not inside "/data". An
	 * empty base stands for the root "/", and a path the platform cannot parse gives false.
	 */
	private static boolean isInsideBase(String base, String path) {
		try {
			Path baseDir = Paths.get(base.isEmpty() ? "/" : base).toAbsolutePath().normalize();
			Path target = Paths.get(path).toAbsolutePath().normalize();
			return target.startsWith(baseDir);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
