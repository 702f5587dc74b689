package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A result status of the add-on. Everything but its name (colours, default or custom flag) is
 * kept in the additional properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QTMConnectExecutionStatus {

	private String resultType;
	private Map<String, Object> additionalProperties = new LinkedHashMap<>();

	public String getResultType() {
		return resultType;
	}

	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
