/*
 * Turns one parsed file row (FileRowIssue) into two request shapes: an Issue with Fields for issue
 * creation, and a QTMIssue that links the issue to a project. Both methods translate file values
 * through the IssueMapping singleton, and prepareIssue also uses the JiraPriority singleton; both
 * are fetched once per instance in the initializer. Values with no mapping entry are dropped
 * without error. In prepareIssue, custom columns become Jackson nodes or plain values chosen by
 * the target field's schema type, and some unresolved values are written to the LogManager log
 * instead.
 */
package com.ixvovia.importExportUtility.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.model.Components;
import com.ixvovia.importExportUtility.model.CustomFields;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.IssueModel.Component;
import com.ixvovia.importExportUtility.model.IssueModel.Fields;
import com.ixvovia.importExportUtility.model.IssueModel.FixVersion;
import com.ixvovia.importExportUtility.model.IssueModel.Issue;
import com.ixvovia.importExportUtility.model.IssueModel.Issuetype;
import com.ixvovia.importExportUtility.model.IssueModel.Priority;
import com.ixvovia.importExportUtility.model.IssueModel.Project;
import com.ixvovia.importExportUtility.model.QTMIssue;
import com.ixvovia.importExportUtility.model.Sprint;
import com.ixvovia.importExportUtility.model.Versions;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.JiraPriority;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IssueManager {

    IssueMapping issuemapping;
    JiraPriority priorityMapping;

    {
        issuemapping = IssueMapping.getInstance();
        priorityMapping = JiraPriority.getInstance();
    }

    /**
     * key is the project key placed in Fields.project; customFields is keyed by the file's column
     * header and gives each column's target field id and schema.
     */
    public Issue prepareIssue(FileRowIssue issue, String key, Map<String, CustomFields> customFields) throws JsonProcessingException, IOException {
        Issue issueOutput = new Issue();
        Fields fields = new Fields();
        Issuetype itype = new Issuetype();
        Project project = new Project();
        Priority priority = new Priority();
        List < Component > components = new ArrayList < Component > ();
        List < FixVersion > fixVersions = new ArrayList < FixVersion > ();

        issueOutput.setId(issue.getIssueId());
        issueOutput.setKey(issue.getJiraIssueKey());
        issueOutput.setFields(fields);
        issueOutput.getFields().setIssuetype(itype);
        issueOutput.getFields().setProject(project);
        issueOutput.getFields().setComponents(components);
        issueOutput.getFields().setFixVersions(fixVersions);

        //add Components
        if (issue.getComponents() != null && !issue.getComponents().isEmpty()) {
            int i = 0;
            Map < String, String > componentMap = issuemapping.getcomponentMap();
            for (i = 0; i < issue.getComponents().size(); i++) {
                Component component = new Component();
                // The mapped value becomes the component name and the original file text is kept
                // as its description; for example, file value "UI" mapped to "Frontend" gives name
                // "Frontend" and description "UI".
                String compname = componentMap.get(issue.getComponents().get(i));

                if (compname != null && !compname.isEmpty()) {
                    component.setName(compname);
                    component.setDescription(issue.getComponents().get(i));
                    issueOutput.getFields().getComponents().add(component);
                }
            }
        } else {
            issueOutput.getFields().setComponents(null);
        }

        //add fixVersions
        if (issue.getAffectsVersion() != null && !issue.getAffectsVersion().isEmpty()) {
            int i = 0;
            Map < String, String > versionMap = issuemapping.getversionMap();
            for (i = 0; i < issue.getAffectsVersion().size(); i++) {
                FixVersion fixVersion = new FixVersion();
                String versionName = versionMap.get(issue.getAffectsVersion().get(i));
                if (versionName != null && !versionName.isEmpty()) {
                    fixVersion.setName(versionName);
                    issueOutput.getFields().getFixVersions().add(fixVersion);
                }
            }
        } else {

            issueOutput.getFields().setFixVersions(null);
        }

        //add labels
        if (issue.getLabels() != null) {
            if (issue.getLabels().isEmpty()) {
                issueOutput.getFields().setLabels(null);
            } else {
                HashSet < String > labelMap = issuemapping.getlabels();
                for (int i = 0; i < issue.getLabels().size(); i++) {
                    if (labelMap.contains(issue.getLabels().get(i))) {
                        issueOutput.getFields().getLabels().add(issue.getLabels().get(i));
                    }
                }
            }
        }
        
        // The file's issue type is replaced by its mapped name.
        if (issue.getIssueType() != null) {
            //set issueType comes from map
            issueOutput.getFields().getIssuetype().setName(issuemapping.getIssueTypeMap().get(issue.getIssueType()));
        }
        issueOutput.getFields().getProject().setKey(key);

        if (issue.getDescription() != null) {
            issueOutput.getFields().setDescription(issue.getDescription());
        }

        if (issue.getSummary() != null) {
            issueOutput.getFields().setSummary(issue.getSummary());
        } 

        // Matching ignores case and stops at the first hit, and only the id is copied into the new
        // Priority object. If no name matches, no priority is set.
        if (issue.getPriority() != null && !issue.getPriority().isEmpty()) {
            HashSet < Priority > prioritys = priorityMapping.getJiraPriority();
            for (Priority prio: prioritys) {
                if (prio.getName().equalsIgnoreCase(issue.getPriority())) {
                    issueOutput.getFields().setPriority(priority);
                    issueOutput.getFields().getPriority().setId(prio.getId());
                    break;
                }
            }
        }

        // Each extra column is handled on its own: its value is cast to String, and a header with
        // no entry in customFields, or one whose field has no schema, is skipped.
        if (issue.getAdditionalProperties() != null && issue.getAdditionalProperties().size() > 0) {
            Map < String, Object > fileIssueCustomFileds = issue.getAdditionalProperties();
            for (String customFieldHeader: fileIssueCustomFileds.keySet()) {
                String fileIssueValue = (String) fileIssueCustomFileds.get(customFieldHeader);
                CustomFields jiraField = customFields.get(customFieldHeader);

                if (jiraField != null && jiraField.getSchema() != null) {

                    switch (jiraField.getSchema().getType()) {
                        case "array":

                            ArrayNode array = JsonNodeFactory.instance.arrayNode();

                            // Sprint fields are looked up by the trimmed sprint name, and only the
                            // sprint id is sent. A name that is not found is logged and the field
                            // is left out.
                            if (jiraField.getSchema().getCustom() != null && jiraField.getSchema().getCustom().contains("gh-sprint")) {
                                try {

                                    if (issuemapping.getSprints().containsKey(fileIssueValue.trim())) {
                                        Sprint sprint = issuemapping.getSprints().get(fileIssueValue.trim());
                                        issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), sprint.getId());
                                    } else {
                                        LogManager.getInstance().writeData("Sprint with name :- " + fileIssueValue.trim() + " Is not found or closed Sprint.");
                                    }

                                } catch (Exception e) {
                                    // sprint could not be resolved; the field is skipped
                                }
                            } else {

                                // Otherwise the cell is split on commas outside quotes, so "a,
                                // \"b,c\"" gives the values a and b,c.
                                ArrayList < String > listOfValues = readCommaSaparatedString(fileIssueValue);

                                for (String val: listOfValues) {
                                    // Label-type fields take bare strings, the affected-version
                                    // field takes {"name": v}, and any other array field takes
                                    // {"value": v}; for example, "a,b" becomes
                                    // [{"value":"a"},{"value":"b"}].
                                    if (jiraField.getSchema().getCustom() != null && jiraField.getSchema().getCustom().contains(":labels")) {
                                        array.add(val);
                                    } else if (Constants.affectedVersion.equals(IssueMapping.getInstance().getIssueMappedCustomFields().get(customFieldHeader).getName())) {

                                        ObjectNode versionNode = JsonNodeFactory.instance.objectNode();
                                        versionNode.put("name", val);
                                        array.add(versionNode);
                                    } else {
                                        ObjectNode valueNode = JsonNodeFactory.instance.objectNode();
                                        valueNode.put("value", val);
                                        array.add(valueNode);
                                    }
                                }
                                // An empty cell yields no values, so no entry is added for that
                                // field.
                                if (array.size() > 0) {
                                    issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), array);
                                }
                            }
                            break;
                        case "string":
                            // String, date, datetime and any fields pass the cell text through
                            // unchanged, so the file must already hold the target format.
                            issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), fileIssueValue);
                            break;
                        case "date":
                            issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), fileIssueValue);
                            break;
                        case "datetime":
                            issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), fileIssueValue);
                            break;
                        case "number":
                            try {
                                // "3.5" is sent as the number 3.5; text that cannot be parsed is
                                // logged and the field is left out.
                                issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), Float.parseFloat(fileIssueValue));
                            } catch (NumberFormatException e) {
                                LogManager.getInstance().writeData("Not valid number format for value :- " + fileIssueValue);
                            }
                            break;
                        case "option":
                            // Option fields are sent as {"value": text}, and user fields as
                            // {"name": text}.
                            ObjectNode optionNode = JsonNodeFactory.instance.objectNode();
                            optionNode.put("value", fileIssueValue);
                            issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), optionNode);
                            break;
                        case "user":
                            ObjectNode userNode = JsonNodeFactory.instance.objectNode();
                            userNode.put("name", fileIssueValue);
                            issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), userNode);
                            break;
                        case "any":
                            issueOutput.getFields().getAdditionalProperties().put(jiraField.getId(), fileIssueValue);
                            break;
                        // Schema types not listed here are ignored.
                        default:
                            break;
                    }
                }
            }
        }

        return issueOutput;

    }

    /**
     * Needs UserManager.currentUser to be non-null, because its user key is read as the creator.
     */
    public QTMIssue prepareQTMIssue(FileRowIssue issue, String projectId) throws JsonProcessingException, IOException {
        QTMIssue issueOutput = new QTMIssue();

        issueOutput.setIssueType(issuemapping.getIssueTypeMap().get(issue.getIssueType()));
        issueOutput.setProjectId(projectId);
        issueOutput.setIssueId(issue.getJiraIssueId());
        issueOutput.setIssueKey(issue.getJiraIssueKey());
        issueOutput.setIssueDetails(issue.getSummary());
        issueOutput.setCreatedBy(UserManager.currentUser.getUserKey());
        // Labels are copied as they are, without the mapping-set filter that prepareIssue applies.
        issueOutput.setLabels(issue.getLabels());

        // put version
        if (issue.getAffectsVersion() != null && !issue.getAffectsVersion().isEmpty()) {
            Map < String, Versions > versionMap = issuemapping.getJiraVersions();
            for (int i = 0; i < issue.getAffectsVersion().size(); i++) {
                // Versions and components must match a mapping key exactly; entries that do not
                // match are dropped, and matches are added as the mapped objects.
                if (versionMap.containsKey(issue.getAffectsVersion().get(i))) {
                    issueOutput.getVersions().add(versionMap.get(issue.getAffectsVersion().get(i)));
                }
            }
        }

        if (issue.getComponents() != null && !issue.getComponents().isEmpty()) {
            Map < String, Components > compMap = issuemapping.getJiraComponent();
            for (int i = 0; i < issue.getComponents().size(); i++) {
                if (compMap.containsKey(issue.getComponents().get(i))) {
                    issueOutput.getComponents().add(compMap.get(issue.getComponents().get(i)));
                }
            }

        }
        return issueOutput;
    }

    /**
     * Returns an empty list for null or empty input, and never returns null.
     */
    private ArrayList < String > readCommaSaparatedString(String str) {
        ArrayList < String > newList = new ArrayList < String > ();
        if (str != null && str.length() > 0) {
            List < String > list = new ArrayList < String > ();
            // split on commas that are not inside double quotes
            list = Arrays.asList(str.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1));
            if (list.size() > 0) {
                for (String string: list) {
                    string = string.trim();
                    // After trimming, one pair of surrounding quotes is removed, so "\"x\""
                    // becomes x.
                    if (string.startsWith("\"") && string.endsWith("\"")) {
                        string = string.substring(1, string.length() - 1);
                    }
                    newList.add(string);
                }
            }

        }
        return newList;
    }

}
