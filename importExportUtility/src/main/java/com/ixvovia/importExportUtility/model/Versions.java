package com.ixvovia.importExportUtility.model;

/**
 * A project's version as Jira lists it: the same name, description and id as a component.
 */
public class Versions extends Components {

}
