package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESConnections;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESDataRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.rmp.es.ESUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bundled Elasticsearch of a product home made of the shipped settings and bundle files.
 */
class ESStarterTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void productHome() throws IOException {
		// Only these folders are copied; the node makes elasticsearch/data itself when it starts.
		for (String folder : new String[] { "conf", "elasticsearch/bin", "elasticsearch/config" }) {
			Path from = Paths.get("product", folder);
			try (Stream<Path> files = Files.walk(from)) {
				// Each file keeps its path under its folder, e.g. product/conf/a/b.xml goes to
				// home/conf/a/b.xml.
				files.filter(Files::isRegularFile).forEach(file -> copy(file, home.resolve(folder).resolve(from.relativize(file)).getParent()));
			}
		}
		// Ports of its own, beside a product running on this machine with the shipped ones.
		Files.writeString(home.resolve("elasticsearch/config/ADSFElasticSearch.properties"), "node.transport.local.port=9318\nnode.http.local.port=9218\n",
				StandardOpenOption.APPEND);
		// Must be set before ESUtils is first loaded. PRODUCT_FOLDER_PATH is a static field, and
		// the assertion below fails if it was read earlier.
		System.setProperty("server.home", home.toString());
		System.setProperty("product.home", home.toString());
		assertEquals(home.toString(), ESUtils.PRODUCT_FOLDER_PATH, "the Elasticsearch settings were read from another home first");
	}

	private static void copy(Path file, Path folder) {
		try {
			Files.createDirectories(folder);
			// COPY_ATTRIBUTES keeps the file attributes of the copies, and on POSIX systems their
			// permissions too.
			Files.copy(file, folder.resolve(file.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
		} catch (IOException e) {
			// Unchecked, since the forEach lambda cannot throw IOException.
			throw new UncheckedIOException(e);
		}
	}

	@AfterAll
	static void stop() {
		// Stops the node that the second test started.
		ESHandler.stopElasticsearch(true);
	}

	@Test
	void theShippedSettingsPickTheRestClientClasses() throws IOException {
		// The shipped es.version of 6.5.4 picks the rest client classes.
		ESStartupHandler.initializeConnector();
		assertInstanceOf(ESConnections.class, ESStartupHandler.esConnector);
		assertTrue(ESStartupHandler.isRestClient);
		assertInstanceOf(ESDataRetriever.class, ESStartupHandler.getESRetriever("any"));

		// Another version picks the transport client classes, which the build does not hold.
		String settings = ESUtils.getESPropertiesFilePath();
		// The change is written to the settings file. The finally block puts 6.5.4 back, even when
		// the assertion fails, so the other test gets the shipped version.
		ESFileUtils.saveAndReloadESProperties(settings, "es.version", "5.6.4");
		try {
			RuntimeException e = assertThrows(RuntimeException.class, ESStartupHandler::initializeConnector);
			// The missing class comes back as the cause of the RuntimeException.
			assertInstanceOf(ClassNotFoundException.class, e.getCause());
		} finally {
			ESFileUtils.saveAndReloadESProperties(settings, "es.version", "6.5.4");
		}
	}

	@Test
	void aReportIndexedThroughTheStartedNodeIsSearchedAndAggregated() throws Exception {
		ESUtil.startElasticsearch();
		assertTrue(ESHandler.isESConnected());
		assertTrue(new File(home.toFile(), "elasticsearch/data/nodes").isDirectory());

		ESIndexer indexer = ESHandler.getDefaultESIndexer();
		// Three documents, two of them alice's, in dc1 and dc2. One is given as JSON text and the
		// others as maps.
		indexer.indexRecord(new ESDocument("report_logon", "doc", "1", Map.of("user", "alice", "dc", "dc1")));
		indexer.indexRecord(new ESDocument("report_logon", "doc", "2", "{\"user\":\"bob\",\"dc\":\"dc1\"}"));
		indexer.indexRecord(new ESDocument("report_logon", "doc", "3", Map.of("user", "alice", "dc", "dc2")));
		// Flushed and waited for, so all three have been counted. The refresh then makes them
		// searchable before the query.
		indexer.flush();
		indexer.waitForCompletion();
		assertEquals(3, indexer.getSuccessfulItemsCount());
		assertTrue(indexer.refreshIndices("report_logon"));

		ESRetriever retriever = ESStartupHandler.getESRetriever("report_logon");
		// The keyword field matches the exact value only.
		retriever.setQuery(QueryBuilders.termQuery("user.keyword", "alice"));
		retriever.addAggregation(AggregationBuilders.terms("dcs").field("dc.keyword"));
		List<SearchHit> hits = retriever.searchAndRetrieve();
		assertEquals(2, hits.size());
		assertTrue(hits.stream().allMatch(hit -> "alice".equals(hit.getSourceAsMap().get("user"))));
		Terms dcs = retriever.getAggregations().get("dcs");
		// Alice's two documents give two buckets, dc1 and dc2, with one document each.
		assertEquals(2, dcs.getBuckets().size());
		assertEquals(1, dcs.getBucketByKey("dc2").getDocCount());
	}
}
