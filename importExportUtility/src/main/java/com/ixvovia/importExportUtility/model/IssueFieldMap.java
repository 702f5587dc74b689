/*
 * Lazily created, process-wide list of field settings, one per column index. The same object is
 * reused until refreshInstance clears it, and the next getInstance call then builds a fresh, empty
 * one.
 */
package com.ixvovia.importExportUtility.model;

import java.util.LinkedList;
import java.util.List;

public class IssueFieldMap {
    public List<IssueFieldSetting> issueSettingMap = new LinkedList<IssueFieldSetting>();
    public static IssueFieldMap instance = null;

    public static IssueFieldMap getInstance() {
        if (instance == null) {
            instance = new IssueFieldMap();
        }
        return instance;
    }
    public static void refreshInstance() {
        instance = null;
    }

    /**
     * Swaps in a new list, so a list obtained earlier keeps its old entries. For example, records
     * 3 gives indexes 0, 1 and 2, each with a null field and an empty value.
     */
    public void updateList(int records) {
        int index = 0;
        issueSettingMap = new LinkedList<>();
        while(index < records) {
            issueSettingMap.add(new IssueFieldSetting(null,"",index++));
        }
    }
    public String toString() {
        return "[" + issueSettingMap + "]";
    }

    public List<IssueFieldSetting> getIssueFields() {
        return this.issueSettingMap;
    }
}
