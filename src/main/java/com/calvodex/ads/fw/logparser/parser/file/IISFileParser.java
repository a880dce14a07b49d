/*
 * Parses IIS web or FTP logs by looking up the matching parser format id by its fixed name and
 * delegating to FileParser.parseFile.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import com.calvodex.ads.fw.logparser.parser.beans.FileDetailsBean;
import com.calvodex.ads.fw.logparser.util.ParserFormatUtil;

import java.util.ArrayList;

public class IISFileParser extends FileParser {

	public IISFileParser(FileProperties fileProperties, ExtractedResultListener resultHandlerInterface)
			throws Exception {
		super(fileProperties, resultHandlerInterface);
	}

	public ArrayList<FileDetailsBean> parseIISWebFile(Long skipLine, ArrayList<String> dynamicPatterns)
			throws Exception {
		// getFormatId queries the formats table on every call; if no row has this name, -4
		// (UNSUPPORTED_FORMAT) is passed on as the format id.
		Long formatId = ParserFormatUtil.getFormatId("iis_w3cweb");
		return super.parseFile(formatId, skipLine, dynamicPatterns);
	}

	public ArrayList<FileDetailsBean> parseIISFTPFile(Long skipLine, ArrayList<String> dynamicPatterns)
			throws Exception {
		Long formatId = ParserFormatUtil.getFormatId("iis_w3cftp");
		return super.parseFile(formatId, skipLine, dynamicPatterns);
	}
}
