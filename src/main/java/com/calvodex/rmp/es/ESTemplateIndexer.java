package com.calvodex.rmp.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;

/**
 * The index templates of the product (one JSON file per template, named after it, in the
 * templates folder of the Elasticsearch configuration).
 */
public class ESTemplateIndexer {

	private static final String TEMPLATES_DIR = RmpPaths.ES_CONF_PATH + File.separator + "templates";

	/** Puts each template of the product that Elasticsearch does not have yet. */
	public static void checkForUnindexedTemplates() {
		// listFiles gives null, not an empty array, when the folder is missing or cannot be read.
		// An empty folder gives an empty array and logs nothing.
		File[] templateFiles = new File(TEMPLATES_DIR).listFiles((dir, name) -> name.endsWith(".json"));
		if (templateFiles == null) {
			LogWriter.elasticsearch.info("No index templates in " + TEMPLATES_DIR);
			return;
		}
		for (File templateFile : templateFiles) {
			// The template name is the file name without ".json", e.g. "audit.json" puts
			// "/_template/audit".
			String templateName = templateFile.getName().substring(0, templateFile.getName().length() - ".json".length());
			// Each file has its own try, so one failing template does not stop the rest.
			try {
				// An existing template is never replaced, so later edits to its file are not
				// applied.
				if (!ESHandler.getDefaultESIndexer().isTemplateExists(templateName)) {
					LogWriter.elasticsearch.info("Indexing template " + templateName);
					Request put = new Request("PUT", "/_template/" + templateName);
					put.setEntity(new NStringEntity(new String(Files.readAllBytes(templateFile.toPath()), StandardCharsets.UTF_8), ContentType.APPLICATION_JSON));
					ESHandler.getLowLevelRestClient().performRequest(put);
				}
			} catch (Exception e) {
				LogWriter.elasticsearch.severe("Exception while indexing template " + templateName + " : " + LogWriter.getStackTrace(e));
			}
		}
	}
}
