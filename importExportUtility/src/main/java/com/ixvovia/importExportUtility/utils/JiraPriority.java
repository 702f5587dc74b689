/*
 * Lazily created shared holder for a set of Priority objects. The setter swaps in the caller's
 * set, and duplicates collapse according to Priority's equals and hashCode.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.model.IssueModel.Priority;

import java.util.HashSet;

public class JiraPriority {

	private static JiraPriority instance =null;

	private HashSet<Priority> jiraPriority = new HashSet<>();
	
	public static JiraPriority getInstance(){
		if(instance == null){
			instance = new JiraPriority();
		}
		return instance;
	}
	
	public HashSet<Priority> getJiraPriority() {
		return jiraPriority;
	}

	public void setJiraPriority(HashSet<Priority> prio) {
		this.jiraPriority = prio;
	}

	public void addJiraPriority(Priority prio) {
		this.jiraPriority.add(prio);
	}
}
