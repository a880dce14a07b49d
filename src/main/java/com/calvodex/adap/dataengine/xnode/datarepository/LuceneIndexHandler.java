/*
 * Opens Lucene writers, readers and searchers over block index directories and shares one cached
 * reader per block among concurrent searches. Readers are held in the static drBlockIRMap and
 * reference-counted with Lucene's incRef and decRef. acquireIndexReader reuses or reopens a
 * block's reader, and releaseIndexReader closes the reader and removes it from the map when the
 * last user releases it. getIndexSearcher acquires one reader per block and joins them in a
 * MultiReader, so every searcher must be matched by a releaseIndexSearcher call over the same
 * blocks. Writers and taxonomy writers are opened fresh on each call and belong to the caller.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.facet.taxonomy.writercache.LruTaxonomyWriterCache;
import org.apache.lucene.facet.taxonomy.writercache.TaxonomyWriterCache;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LRUQueryCache;
import org.apache.lucene.search.UsageTrackingQueryCachingPolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexHandler {

    /**
     * The per-searcher query cache holds up to 256 queries within 20 * 1024 * 1024 = 20,971,520
     * bytes.
     */
    private static final int MAX_NO_OF_CACHED_QUERIES = 256;//tune it
    private static final long MAX_RAM_BYTES = 20 * 1024 * 1024; // 20 MB limit, tune it
    /**
     * Plain HashMaps: reads and writes of drBlockIRMap in the acquire and release methods happen
     * under the block's index_reader_lock and under the map itself.
     */
    public static HashMap<DRBlock, IndexReader> drBlockIRMap = new HashMap<DRBlock, IndexReader>();
    public static HashMap<DRBlock, AtomicInteger> drBlockIRRefCountMap = new HashMap<DRBlock, AtomicInteger>();
    private static final Logger LOGGER = LogManager.getLogger("DataRepository");


    /**
     * CREATE_OR_APPEND creates an index when none exists and appends otherwise. Documents are
     * buffered up to 10 MB before a flush. The caller closes both the writer and its directory.
     */
    public static IndexWriter getIndexWriter(String indexPath, Analyzer analyzer) throws IOException {
        IndexWriter indexWriter = null;
        Directory dir = FSDirectory.open(Paths.get(indexPath));
        IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        iwc.setRAMBufferSizeMB(10);//tune it
        indexWriter = new IndexWriter(dir, iwc);
        return indexWriter;
    }

    /**
     * Returns null when the directory holds no index yet, so a caller can tell an empty block
     * apart without creating index files.
     */
    public static IndexWriter getIndexWriterIfExist(String indexPath, Analyzer analyzer) throws IOException {
        IndexWriter indexWriter = null;
        Directory dir = FSDirectory.open(Paths.get(indexPath));
        if (DirectoryReader.indexExists(dir)) {
            IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            iwc.setRAMBufferSizeMB(10);//tune it
            indexWriter = new IndexWriter(dir, iwc);
        }
        return indexWriter;
    }

    public static IndexSearcher getIndexSearcher(DRBlock... drBlocks) throws IOException {
        return getIndexSearcher(Arrays.asList(drBlocks));
    }

    /**
     * Returns null when none of the blocks has an index. Each searcher gets its own new LRU cache,
     * so cached results do not carry over between searchers.
     */
    public static IndexSearcher getIndexSearcher(List<DRBlock> drBlocks) throws IOException {
        IndexSearcher indexSearcher = null;
        IndexReader multiReader = getIndexReader(drBlocks);
        if (multiReader != null) {
            indexSearcher = new IndexSearcher(multiReader);
            indexSearcher.setQueryCache(new LRUQueryCache(MAX_NO_OF_CACHED_QUERIES, MAX_RAM_BYTES));
            indexSearcher.setQueryCachingPolicy(new UsageTrackingQueryCachingPolicy());
        }
        return indexSearcher;
    }

    public static void releaseIndexSearcher(IndexSearcher indexSearcher, DRBlock... drBlocks) throws IOException {
        releaseIndexSearcher(indexSearcher, Arrays.asList(drBlocks));
    }

    /**
     * Releases once per listed block, including blocks that had no index; for those,
     * releaseIndexReader finds no reader and logs an error instead of throwing.
     */
    public static void releaseIndexSearcher(IndexSearcher indexSearcher, List<DRBlock> drBlocks) throws IOException {
        for (DRBlock dRBlock : drBlocks) {
            releaseIndexReader(dRBlock);
        }
    }

    /**
     * Returns null when no index exists. An opened DirectoryReader is a point-in-time view of the
     * last commit.
     */
    private static IndexReader getIndexReader(String indexPath) throws IOException {
        DirectoryReader reader = null;
        Directory directory = FSDirectory.open(Paths.get(indexPath));
        if (DirectoryReader.indexExists(directory)) {
            reader = DirectoryReader.open(directory);
        }
        return reader;
    }

    public static IndexReader getIndexReader(DRBlock... refDRBlockList) throws IOException {
        return getIndexReader(Arrays.asList(refDRBlockList));
    }

    /**
     * Blocks without an index are skipped. Returns null if none remain; otherwise the remaining
     * readers are joined in a MultiReader in list order.
     */
    public static IndexReader getIndexReader(List<DRBlock> refDRBlockList) throws IOException {
        IndexReader[] readers = null;
        ArrayList<IndexReader> indexReaderList = new ArrayList<IndexReader>();
        for (DRBlock dRBlock : refDRBlockList) {
            IndexReader indexReader = acquireIndexReader(dRBlock);
            if (indexReader != null) {
                indexReaderList.add(indexReader);
            }
        }
        int i = 0;
        if (indexReaderList.size() > 0) {
            readers = new IndexReader[indexReaderList.size()];
            for (IndexReader indexReader : indexReaderList) {
                readers[i++] = indexReader;
            }
        }
        if (readers == null) {
            return null;
        }
        return new MultiReader(readers);
    }

    public static IndexReader acquireIndexReader(DRBlock drBlock) throws IOException {
        IndexReader indexReader = null;
        // Holding the per-block lock stops two threads from both opening a reader for the same
        // block.
        synchronized (drBlock.index_reader_lock) {
            synchronized (drBlockIRMap) {
                indexReader = drBlockIRMap.get(drBlock);
            }
            // tryIncRef fails once the count has reached zero and the reader is closed, and then a
            // new reader is opened. A new reader starts at count 1, which counts as this acquire.
            // Trace: acquire opens (1), acquire (2), release (1), release (0, closed and removed),
            // and the next acquire reopens and sees commits made since.
            if (indexReader == null || !/*try incrementing reference*/indexReader.tryIncRef()) {
                // If the block has no index this is null, and the null is cached and returned.
                indexReader = getIndexReader(drBlock.blockPath() + "luc-index");
                synchronized (drBlockIRMap) {
                    drBlockIRMap.put(drBlock, indexReader);
                }
                LOGGER.info("LUCENE : New index reader, DRBlock : " + drBlock.blockName() + ", indexReader : " + indexReader);
            }

            LOGGER.info("LUCENE : IndexReader ACQUIRE : DRBlock : " + drBlock.blockName() + ", RefCount : " + (indexReader == null ? null : indexReader.getRefCount()));
        }
        return indexReader;
    }

    public static void releaseIndexReader(DRBlock drBlock) throws IOException {
        synchronized (drBlock.index_reader_lock) {
            IndexReader indexReader;
            synchronized (drBlockIRMap) {
                indexReader = drBlockIRMap.get(drBlock);
            }
            // An unmatched or extra release is logged rather than thrown, so the count never goes
            // below zero.
            if (indexReader == null || indexReader.getRefCount() == 0) {
                LOGGER.error("EXCEPTION : Trying to release a non-referenced IndexReader, DRBlock : " + drBlock.blockName() + ", indexReader : " + (indexReader == null ? "null" : 0));
            } else {
                indexReader.decRef();
                LOGGER.info("LUCENE : IndexReader RELEASE : DRBlock : " + drBlock.blockName() + ", RefCount : " + indexReader.getRefCount());
                // Removing the reader at zero makes the next acquire open a new one instead of
                // reusing the closed reader.
                if (indexReader.getRefCount() == 0) {
                    indexReader.close();//careful
                    indexReader = null;
                    synchronized (drBlockIRMap) {
                        drBlockIRMap.remove(drBlock);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when no reader is cached for the block.
     */
    public static int getIndexReaderRefCount(DRBlock drBlock) throws IOException {
        IndexReader indexReader = drBlockIRMap.get(drBlock);
        return indexReader == null ? 0 : indexReader.getRefCount();
    }


    public static void logIndexReaderRefCount(DRBlock drBlock) throws IOException {
        IndexReader indexReader = drBlockIRMap.get(drBlock);
        LOGGER.info("LUCENE : IndexReader REF-COUNT : DRBlock : " + drBlock.blockName() + ", RefCount : " + (indexReader == null ? "null" : indexReader.getRefCount()));
    }

    //for facets
    private static TaxonomyReader getTaxoReader(String indexPath) throws IOException {
        // Returns null when the directory has no index.
        DirectoryTaxonomyReader reader = null;
        Directory dir = FSDirectory.open(Paths.get(indexPath));
        if (DirectoryReader.indexExists(dir)) {
            reader = new DirectoryTaxonomyReader(dir);
        }
        return reader;
    }

    //for facets
    private static DirectoryTaxonomyWriter getTaxoWriter(String indexPath) throws IOException {
        // CREATE_OR_APPEND creates or extends the taxonomy, and its LRU cache keeps up to 1000
        // category entries in memory.
        Directory dir = FSDirectory.open(Paths.get(indexPath));//create, if not exists
        TaxonomyWriterCache cache = new LruTaxonomyWriterCache(1000);//Tune it
        DirectoryTaxonomyWriter taxoWriter = new DirectoryTaxonomyWriter(dir, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, cache);
        return taxoWriter;
    }
}
