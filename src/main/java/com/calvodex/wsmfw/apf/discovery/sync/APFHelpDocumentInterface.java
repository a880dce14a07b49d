/*
 * Contract for resolving an error message key to a help-document reference.
 */
package com.calvodex.wsmfw.apf.discovery.sync;

public interface APFHelpDocumentInterface {
	public String getHelpDocument(String errorMessage);
}
