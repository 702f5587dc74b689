/*
 * Checked exception that carries only a message, which is handed to Exception's constructor.
 */
package com.ixvovia.importExportUtility.utils;

public class MyException extends Exception
{
	
	public MyException(String error)
	  {
	    super(error);
	  }
	  
}
