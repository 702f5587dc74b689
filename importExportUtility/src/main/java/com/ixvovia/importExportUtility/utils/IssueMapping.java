/*
 * Holds, as one lazily created shared instance, the lookup tables an import or export run builds.
 * These are parsed rows keyed by id, parent-to-child id lists for story, scenario, action step and
 * step unit, the distinct field values seen in the file, and source-to-target mappings for
 * components, versions, issue types and custom fields. Callers fetch it with getInstance, fill it
 * through the add and set methods, and read the collections back through the getters.
 * refreshInstance drops the instance so the next getInstance starts with every collection empty.
 * Maps are LinkedHashMaps, so iteration follows first insertion, while the value sets are HashSets
 * with no order.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.model.Components;
import com.ixvovia.importExportUtility.model.CustomFields;
import com.ixvovia.importExportUtility.model.FileRowExecution;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.QTMConnectExecutionStatus;
import com.ixvovia.importExportUtility.model.Sprint;
import com.ixvovia.importExportUtility.model.Versions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueMapping {
	
	/**
	 * Created on the first getInstance call and cleared only by refreshInstance; code that kept
	 * the old reference still sees the old data.
	 */
	private static IssueMapping instance = null;
	
	private IssueMapping() {		
	}

	/**
	 * These three public fields are read and written directly by callers; no method in this class
	 * touches them.
	 */
	public String customFieldId = "";
	public Map<String, Integer> issueReusedMap = new LinkedHashMap<>();
	public Map<String,String> idKeyMapOfAllIssue = new LinkedHashMap<>();
	/**
	 * Parsed rows keyed by id; re-adding an id replaces its row but keeps the id's original
	 * position in iteration order.
	 */
	private Map<String, FileRowIssue> issueCollection = new LinkedHashMap<>();
	private HashSet<String> testCaseCollectionWithfolderOnly = new HashSet<>();
	private Map<String, FileRowIssue> stepUnitCollection = new LinkedHashMap<>();
	/**
	 * Each id maps to every execution row recorded for it, in the order the rows were added
	 * through addExecutionCollection.
	 */
	private Map<String, ArrayList<FileRowExecution>> executionCollection = new LinkedHashMap<>();
	/**
	 * Each of these four hierarchy maps holds a parent id and its child ids in first-seen order;
	 * the seq-numbered setters below keep a repeated row from adding the same child again.
	 */
	private Map<String, ArrayList<String>> issueScenarioMap = new LinkedHashMap<>();
	private Map<String, ArrayList<String>> issueTestCaseMap = new LinkedHashMap<>();
	private Map<String, ArrayList<String>> scenarioActionStepMap = new LinkedHashMap<>();
	private Map<String, ArrayList<String>> actionStepStepunitMap = new LinkedHashMap<>();
	
	/**
	 * Distinct values seen in the file for each field; adding a value already present leaves the
	 * set unchanged, by HashSet rules.
	 */
	private HashSet<String> affectsVersion = new HashSet<>();
	private HashSet<String> components = new HashSet<>();
	private HashSet<String> labels = new HashSet<>();
	private HashSet<String> priority = new HashSet<>();
	private HashSet<String> executionResults = new HashSet<>();
	private HashSet<String> Platforms= new HashSet<>();
	private HashSet<String> runIdCollection = new HashSet<>();
	private HashSet<String> issueTypes = new HashSet<>();
	
	/**
	 * Source-to-target name mappings, filled one pair at a time or merged in bulk.
	 */
	private Map<String, String> componentMap = new LinkedHashMap<>();
	private Map<String, String> versionMap = new LinkedHashMap<>();
	private Map<String, String> issueTypeMap = new LinkedHashMap<>();
	private Map<String, Versions> jiraVersions = new LinkedHashMap<>();
	private Map<String, Components> jiraComponent = new LinkedHashMap<>();
	private Map<String, String> StatusColorMap = new LinkedHashMap<>();
	/**
	 * Public lists that callers fill and read directly; nothing in this class adds to them.
	 */
	public List<String> externalIssueOverrideList = new ArrayList<>();
	public List<String> testCaseOverrideList = new ArrayList<>();
	public List<String> testScenarioOverrideList = new ArrayList<>();
	public List<String> testRunOverrideList = new ArrayList<>();
	
	public List<String> projectIds = new ArrayList<>();
	public Map<String, String> idFolderPath = new LinkedHashMap<>();
	private Map<String, CustomFields> jiraCustomFields = new LinkedHashMap<>();
	private Map<String, CustomFields> issueMappedCustomFields = new LinkedHashMap<>();
	private Map<String, Sprint> Sprints = new LinkedHashMap<>();
	
	private List<QTMConnectExecutionStatus> qtmConnectStatusList = new ArrayList<>();
	
	
	public List<QTMConnectExecutionStatus> getQtmConnectStatusList() {
		return qtmConnectStatusList;
	}

	/**
	 * Stores the caller's list itself, so later addQtmConnectStatusList calls add to that same
	 * list.
	 */
	public void setQtmConnectStatusList(List<QTMConnectExecutionStatus> qtmConnectStatusList) {
		this.qtmConnectStatusList = qtmConnectStatusList;
	}

	public void addQtmConnectStatusList(QTMConnectExecutionStatus qtmConnectStatus) {
		this.qtmConnectStatusList.add(qtmConnectStatus);
	}

	/**
	 * Builds the instance on the first call; later calls return that same object until
	 * refreshInstance clears it.
	 */
	public static IssueMapping getInstance() {
		if(instance == null){
			instance = new IssueMapping();
		}
		return instance;
	}
	/*
	 * Method to refresh all maps for next processing.
	 * */
	public static void refreshInstance() {
		// Only drops the static reference; the next getInstance creates a new object whose
		// collections all start empty.
		instance = null;
	}

	/**
	 * The getters here return the live collections, so a caller that edits the result edits the
	 * shared state.
	 */
	public Map<String, FileRowIssue> getIssueCollectionMap() {
		return issueCollection;
	}

	public void addIssueCollectionMap(String id,FileRowIssue fileRowIssue) {
		this.issueCollection.put(id, fileRowIssue);
	}
	
	/**
	 * Merges with putAll rather than replacing, so earlier entries stay unless the incoming map
	 * has the same id.
	 */
	public void setIssueCollectionMap(Map<String, FileRowIssue> FileRowIssueMap) {
		this.issueCollection.putAll(FileRowIssueMap);
	}
	
	public HashSet<String> getTestCaseCollectionWithfolderOnlyMap() {
		return testCaseCollectionWithfolderOnly;
	}

	public void addTestCaseCollectionWithfolderOnlyMap(String id) {
		this.testCaseCollectionWithfolderOnly.add(id);
	}
	
	/**
	 * Unlike the map setters, this setter and the other HashSet setters store the caller's set
	 * itself, so later adds change that set too.
	 */
	public void setTestCaseCollectionWithfolderOnlyMap(HashSet<String> id) {
		this.testCaseCollectionWithfolderOnly = id;
	}
	
	public Map<String, FileRowIssue> getStepUnitCollectionMap() {
		return stepUnitCollection;
	}

	public void addStepUnitCollectionMap(String id, FileRowIssue fileRowIssue) {
		this.stepUnitCollection.put(id, fileRowIssue);
	}

	public void setStepUnitCollectionMap(Map<String, FileRowIssue> FileRowIssueMap) {
		this.stepUnitCollection.putAll(FileRowIssueMap);
	}
	
	public Map<String, ArrayList<FileRowExecution>> getExecutionCollection(){
		return executionCollection;
	}
	
	public void setExecutionCollection(Map<String, ArrayList<FileRowExecution>> result){
		this.executionCollection = result;
	}
	
	/**
	 * An existing non-empty list is appended to in place; a missing or empty list is replaced by a
	 * new one-element list. For example, id R1 holding [e1] becomes [e1, e2], and a new id gets
	 * [e2].
	 */
	public void addExecutionCollection(String id, FileRowExecution result){
		ArrayList<FileRowExecution> list = getExecutionCollection().get(id);
		if (list != null && !list.isEmpty()) {
			list.add(result);
		} else {
			list = new ArrayList<FileRowExecution>();
			list.add(result);
		}
		// Putting an existing key again leaves its place in the LinkedHashMap order unchanged.
		this.executionCollection.put(id, list);
	}

	public Map<String, ArrayList<String>> getIssueScenarioMap() {
		return issueScenarioMap;
	}

	/**
	 * Replaces the story's whole child list with the given list object.
	 */
	public void setIssueScenarioMap(String story, ArrayList<String> TestScenario) {
		this.issueScenarioMap.put(story, TestScenario);
	}

	/**
	 * Appends the scenario unless the entry already at index ts_seq_no equals it, so the same row
	 * seen again adds nothing. With ["A","B"], the call ("B",1) leaves the list unchanged, ("C",1)
	 * gives ["A","B","C"], and ("A",5) gives ["A","B","A"] because index 5 is out of range. A
	 * negative ts_seq_no throws once the list is non-empty.
	 */
	public void setIssueScenarioMap(String Story, String TestScenario, int ts_seq_no) {
		ArrayList<String> list = getIssueScenarioMap().get(Story);
		if (list != null && !list.isEmpty()) {
			if (list.size() > ts_seq_no) {
				if (!list.get(ts_seq_no).equals(TestScenario)) {
					list.add(TestScenario);
				}
			} else {
				list.add(TestScenario);
			}
		} else {
			list = new ArrayList<String>();
			list.add(TestScenario);
		}
		this.issueScenarioMap.put(Story, list);
	}
	
	public Map<String, ArrayList<String>> getIssueTestCaseMap() {
		return issueTestCaseMap;
	}

	public void addIssueTestCaseMap(String story, ArrayList<String> TestCase) {
		this.issueTestCaseMap.put(story, TestCase);
	}

	/**
	 * Applies the scenario setter's rule to story-to-test-case lists; only the slot at ts_seq_no
	 * is compared, so an equal entry elsewhere in the list is still appended again.
	 */
	public void setIssueTestCaseMap(String Story, String TestCase, int ts_seq_no) {
		ArrayList<String> list = getIssueTestCaseMap().get(Story);
		if (list != null && !list.isEmpty()) {
			if (list.size() > ts_seq_no) {
				if (!list.get(ts_seq_no).equals(TestCase)) {
					list.add(TestCase);
				}
			} else {
				list.add(TestCase);
			}
		} else {
			list = new ArrayList<String>();
			list.add(TestCase);
		}
		this.issueTestCaseMap.put(Story, list);
	}

	public Map<String, ArrayList<String>> getscenarioActionStepMap() {
		return scenarioActionStepMap;
	}

	public void setscenarioActionStepMap(String TestScenario, ArrayList<String> Actionstep) {
		this.scenarioActionStepMap.put(TestScenario, Actionstep);
	}

	/**
	 * Applies the same seq-number check to the action steps under a scenario, using as_seq_no as
	 * the compared slot.
	 */
	public void setscenarioActionStepMap(String TestScenario, String Actionstep, int as_seq_no) {

		ArrayList<String> list = getscenarioActionStepMap().get(TestScenario);
		if (list != null && !list.isEmpty()) {
			if (list.size() > as_seq_no) {
				if (!list.get(as_seq_no).equals(Actionstep)) {
					list.add(Actionstep);
				}
			} else {
				list.add(Actionstep);
			}
		} else {
			list = new ArrayList<String>();
			list.add(Actionstep);
		}
		scenarioActionStepMap.put(TestScenario, list);
	}
	
	public Map<String, ArrayList<String>> getactionStepStepunitMap() {
		return actionStepStepunitMap;
	}

	public void setactionStepStepunitMap(String actionstep, ArrayList<String> stepunit) {
		this.actionStepStepunitMap.put(actionstep, stepunit);
	}
	/**
	 * Applies the same check to the step units under an action step, with su_seq_no selecting the
	 * slot compared.
	 */
	public void setactionStepStepunitMap(String actionstep, String stepunit, int su_seq_no) {
		ArrayList<String> list = getactionStepStepunitMap().get(actionstep);
		if (list != null && !list.isEmpty()) {
			if (list.size() > su_seq_no) {
				if (!list.get(su_seq_no).equals(stepunit)) {
					list.add(stepunit);
				}
			} else {
				list.add(stepunit);
			}
		} else {
			list = new ArrayList<String>();
			list.add(stepunit);
		}
		actionStepStepunitMap.put(actionstep, list);
	}
	public HashSet<String> getaffectsVersion() {
		return affectsVersion;
	}

	public void setaffectsVersion(HashSet<String> version) {
		this.affectsVersion = version;
	}


	public void addaffectsVersion(String version) {
		this.affectsVersion.add(version);
	}

	public HashSet<String> getcomponents() {
		return components;
	}

	public void setcomponents(HashSet<String> com) {
		this.components = com;
	}

	public void addcomponents(String com) {
		this.components.add(com);

	}

	public HashSet<String> getlabels() {
		return labels;
	}

	public void setlabels(HashSet<String> lbl) {
		this.labels = lbl;
	}

	public void addlabels(String lbl) {
		this.labels.add(lbl);
	}

	public HashSet<String> getpriority() {
		return priority;
	}

	public void setpriority(HashSet<String> prio) {
		this.priority = prio;
	}

	public void addpriority(String prio) {
		this.priority.add(prio);
	}
	
	public HashSet<String> getIssueTypes() {
		return issueTypes;
	}

	public void setIssueTypes(HashSet<String> issueType) {
		this.issueTypes = issueType;
	}

	public void addIssueTypes(String issueType) {
		this.issueTypes.add(issueType);
	}
	
	public HashSet<String> getExecutionResults() {
		return executionResults;
	}
	
	public void setExecutionResults(HashSet<String> result) {
		this.executionResults = result;
	}

	/**
	 * Null results are skipped, so this method never adds null to the set.
	 */
	public void addExecutionResults(String result) {
		if(result != null){
			this.executionResults.add(result);
		}
	}
	
	public HashSet<String> getPlatforms() {
		return Platforms;
	}
	
	public void setPlatforms(HashSet<String> Platforms) {
		this.Platforms = Platforms;
	}

	public void addPlatforms(String platform) {
		this.Platforms.add(platform);
	}

	public HashSet<String> getRunIdCollection() {
		return runIdCollection;
	}
	
	public void setRunIdCollection(HashSet<String> result) {
		this.runIdCollection = result;
	}

	public void addRunIdCollection(String runId) {
		this.runIdCollection.add(runId);
	}

	public Map<String, String> getcomponentMap() {
		return componentMap;
	}

	/**
	 * Maps a source component name to its target name; a repeated source name replaces the earlier
	 * target.
	 */
	public void setcomponentMapValues(String srccomp, String descomp) {
		this.componentMap.put(srccomp, descomp);
	}
	
	/**
	 * Merges the entries, and the incoming map wins on equal keys.
	 */
	public void addcomponentMap(Map<String, String> map) {
		this.componentMap.putAll(map);
	}

	public Map<String, String> getversionMap() {
		return versionMap;
	}

	public void setversionMapValues(String srcver, String desver) {
		this.versionMap.put(srcver, desver);
	}

	public void addversionMap(Map<String, String> map) {
		this.versionMap.putAll(map);
	}
	
	public Map<String, String> getIssueTypeMap() {
		return issueTypeMap;
	}

	public void setIssueTypeValues(String fileType, String jiraType) {
		this.issueTypeMap.put(fileType, jiraType);
	}

	public void addIssueTypeMap(Map<String, String> map) {
		this.issueTypeMap.putAll(map);
	}
	
	public Map<String, String> getStatusColorMap() {
		return StatusColorMap;
	}

	public void setStatusColorValues(String status, String colors) {
		this.StatusColorMap.put(status, colors);
	}

	public void addStatusColorMap(Map<String, String> map) {
		this.StatusColorMap.putAll(map);
	}

	public Map<String, Versions> getJiraVersions() {
		return jiraVersions;
	}

	public void setJiraVersions(String ver, Versions jiraVersion) {
		this.jiraVersions.put(ver, jiraVersion);
	}

	public Map<String, Components> getJiraComponent() {
		return jiraComponent;
	}

	public void setJiraComponent(String com, Components jiraComponent) {
		this.jiraComponent.put(com, jiraComponent);
	}

	/**
	 * Returns the whole custom field map, keyed by field name; the overload below returns null for
	 * an unknown name.
	 */
	public Map<String, CustomFields> getCustomFields() {
		return jiraCustomFields;
	}
	
	public CustomFields getCustomFields(String name) {
		return jiraCustomFields.get(name);
	}

	public void setCustomFields(Map<String, CustomFields> customFields) {
		this.jiraCustomFields = customFields;
	}

	/**
	 * Keyed by getName(), so when two fields share a name only the last one added remains.
	 */
	public void addCustomFields(CustomFields customFields) {
		this.jiraCustomFields.put(customFields.getName(), customFields);
	}
	public Map<String, CustomFields> getIssueMappedCustomFields() {
		return issueMappedCustomFields;
	}

	public void setIssueMappedCustomFields(Map<String, CustomFields> issueMappedCustomFields) {
		this.issueMappedCustomFields = issueMappedCustomFields;
	}

	/**
	 * Keyed by the file column header that the field was matched to.
	 */
	public void addIssueMappedCustomFields(String fileHeader, CustomFields customField) {
		this.issueMappedCustomFields.put(fileHeader, customField);
	}
	
	/**
	 * Starts a new empty map rather than clearing the old one, so a map fetched earlier keeps its
	 * entries.
	 */
	public void refreshIssueMappedCustomFields() {
		this.issueMappedCustomFields = new LinkedHashMap<>();
	}
	
	public Map<String, Sprint> getSprints() {
		return Sprints;
	}

	public void setSprints(Map<String, Sprint> sprints) {
		this.Sprints = sprints;
	}

	/**
	 * Keyed by sprint name; a later sprint with the same name replaces the earlier one.
	 */
	public void addSprint(Sprint sprint) {
		this.Sprints.put(sprint.getName(), sprint);
	}
	
	public List<String> getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(List<String> projectIds) {
		this.projectIds = projectIds;
	}

	/**
	 * A linear contains check keeps the list free of repeats while preserving the order in which
	 * ids were added.
	 */
	public void addProjectIds(String projectId) {
		if(!projectIds.contains(projectId)){
			this.projectIds.add(projectId);
		}
	}
	
	public Map<String, String> getIdFolderPath() {
		return idFolderPath;
	}

	public void setIdFolderPath(Map<String, String> idFolderPath) {
		this.idFolderPath = idFolderPath;
	}

	/**
	 * The first folder path recorded for an id wins and later calls for that id are ignored. A
	 * path such as Root,Sub is stored wrapped in double quotes, while Root/Sub is stored as is.
	 */
	public void addIdFolderPath(String id,String FolderPath) {
		if(!this.idFolderPath.containsKey(id)){
			// quote paths containing commas so they stay a single CSV field
			if(FolderPath.contains(",")){
				FolderPath = "\"" + FolderPath + "\"";
			}
			this.idFolderPath.put(id, FolderPath);
		}
	}
}
