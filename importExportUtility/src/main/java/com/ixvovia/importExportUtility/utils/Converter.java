/*
 * Joins a list of strings into one comma-separated string.
 */
package com.ixvovia.importExportUtility.utils;

import java.util.List;

public class Converter {
	
	public String listOfStringToString(List<String> list){
		String result = "";
		
		for(int i=0; i<list.size(); i++){
			result += list.get(i);
			// Skipping the last item means ["a","b"] gives "a,b"; an empty list gives "".
			if(i<list.size()-1){
				result += ",";
			}
		}
		return result;
	}

}
