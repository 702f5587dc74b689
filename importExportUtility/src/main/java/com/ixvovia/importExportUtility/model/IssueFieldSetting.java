/*
 * One mapping from an issue field to a column value at an index, held in JavaFX properties so that
 * each value can be bound or observed. The plain getters and setters read and write those
 * properties, and the constructor always creates all three of them.
 */
package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueFieldSetting {
    private StringProperty issueField;
    private StringProperty columnValue;
    private IntegerProperty index;


    public IssueFieldSetting(String issueField, String columnValue, int index) {
        this.issueField = new SimpleStringProperty(issueField);
        this.columnValue = new SimpleStringProperty(columnValue);
        this.index = new SimpleIntegerProperty(index);
    }

    /**
     * getValueSafe returns an empty string in place of a null value, so the null field that
     * IssueFieldMap.updateList creates reads back as an empty string here.
     */
    public String getIssueField() {
        if(issueField != null){
        	return issueField.getValueSafe();
        }
        return null;
    }

    public void setIssueField(String issueField) {
        this.issueField.set(issueField);
    }

    public String getColumnValue() {
        // Unlike getIssueField, this returns a null value as null.
        return columnValue.get();
    }

    public void setColumnValue(String columnValue) {
        this.columnValue.set(columnValue);
    }

    public int getIndex() {
        return index.get();
    }

    public void setIndex(int index) {
        this.index.set(index);
    }

    /**
     * Uses get rather than getValueSafe, so a null issue field prints as null here.
     */
    public String toString() {
        return "{issueField:" + this.issueField.get() + ", columnValue:" + this.columnValue.get() + ", index:" + this.index.get() + "}";
    }
}
