/*
 * With NON_NULL inclusion, a component that has only its name set is written as {"name": …}, and
 * the description is left out.
 */
package com.ixvovia.importExportUtility.model.IssueModel;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A component named inside an issue's fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Component {

	private String name;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
