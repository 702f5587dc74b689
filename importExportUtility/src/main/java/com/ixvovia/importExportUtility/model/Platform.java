package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A platform of the add-on's platform list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Platform {

	private String platformType;

	public String getPlatformType() {
		return platformType;
	}

}
