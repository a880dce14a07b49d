/*
 * Receives the field map extracted from each delivered log line.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import java.util.HashMap;

public interface ExtractedResultListener {
	public void processResult(HashMap extractedFields);
}
