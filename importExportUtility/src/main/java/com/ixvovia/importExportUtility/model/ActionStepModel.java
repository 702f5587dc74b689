/*
 * An ExportIssue subtype that adds no fields or behaviour of its own.
 */
package com.ixvovia.importExportUtility.model;

public class ActionStepModel extends ExportIssue {
	
}
