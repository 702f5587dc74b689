package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A sprint of a board; its id is what a sprint field takes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sprint {

	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
