/*
 * Builds playbook recommendations by combining static mappings, read once from an XML file, with
 * playbook (template) rows read from the database. The static initializer parses the XML into
 * shared static maps. These map report keys, crn values and criteria to classifiers, map
 * classifiers and fields to block uvh patterns, and map block ids to logtype ids resolved through
 * UVHValues. Building an engine turns those static maps into per-instance maps from classifier,
 * field and crn to template id with score, plus a map from template to logtype ids.
 * PlayBookDataManager and the initializer push this data into a storage handler's
 * per-alert-profile PlayBookPrioritizer objects. EngineDataProvider reads those prioritizers to
 * answer playbook list and recommendation requests as JSON.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.adapter.playBookData.PlayBookDataAdapter;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.adapter.storage.PlayBookStorageHandler;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.constants.PlayBookConstants;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util.MultiKeyHashMap;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util.PlayBookUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * this class will provide the apis to get recommended playbooks for given parameters like report, alert, classifer, criteria
 * </p>
 */
public class PlaybookRecommendationEngine implements PlayBookConstants {

    /**
     * logger instance
     */
    private static final Logger LOGGER = Logger.getLogger(PlaybookRecommendationEngine.class.getName());

    /**
     * file path for playbook recommendation.xml
     */
    private static final String PLAY_BOOK_RECOMMENDATION_FILE_PATH = "adsf" + File.separator + "incident"
            + File.separator + "PlayBook" + File.separator + "PlayBookRecommendation.xml";

    /**
     * set of uvhpatterns used in static context
     */
    private static HashSet<String> uvhSet = new HashSet<>();

    /**
     * report vs classifiers initialized in static context
     */
    private static HashMap<String, List<String>> reportVsClassifiers = new HashMap<>();

    /**
     * crn vs classifiers initialized in static context
     */
    private static HashMap<String, List<String>> crnVsClassifiers = new HashMap<>();

    /**
     * block vs logtype initialized in static context
     */
    private static HashMap<Long, Long> blockVsLogType = new HashMap<>();

    /**
     * block uvh pattern vs logtype uvh pattern
     */
    private static HashMap<String, String> blockPatternVsLogTypePattern = new HashMap<>();

    /**
     * classifier vs blocks initialized in static context
     */
    private static HashMap<String, List<String>> classifierVsBlocks = new HashMap<>();

    /**
     * classifiers vs blocks name
     */
    private static HashMap<String, List<String>> classifierVsBlocksName = new HashMap<>();

    /**
     * fields vs blocks initialized in static context
     */
    private static HashMap<String, Object> fieldsVsBlocks = new MultiKeyHashMap();

    /**
     * criteria vs classifiers initialized in static context
     */
    private static HashMap<String, HashMap<String, HashMap<String, String>>> criteriaVsClassifiers = new HashMap<>();

    /**
     * enabled playbook ids
     */
    private static List<Long> enabledPlayBookIDsList = new ArrayList<>();

    /**
     * templates scores for fields
     */
    private HashMap<String, HashMap<Long, Integer>> fieldsVsPlayBookScoreMap = new HashMap<>();

    /**
     * templates scores for crn
     */
    private HashMap<String, HashMap<Long, Integer>> crnVsPlayBookScoreMap = new HashMap<>();

    /**
     * templates scores for classifiers
     */
    private HashMap<String, HashMap<Long, Integer>> classifierVsPlayBookScoreMap = new HashMap<>();

    /**
     * templates vs logtype map
     */
    private HashMap<Long, List<Long>> playBookVsLogType = new HashMap<>();

    /*
    static initializer to load common data
     */
    static {
        // Running at class load fills the static maps before any constructor, inner-class method
        // or EngineDataProvider lookup reads them.
        loadCommonData();
    }

    /**
     * Entries are put into the existing static maps and nothing is cleared first, so a repeated
     * call replaces matching keys, keeps keys no longer present in the file, and only adds to
     * uvhSet.
     */
    public static void loadCommonData() {
        PlayBookXMLHandler.loadXMLData();
    }

    /**
     * Each getter returns the instance's own map rather than a copy, so a caller that changes it
     * changes this engine's data.
     */
    public HashMap<String, HashMap<Long, Integer>> getClassifierVsPlayBookScoreMap() {
        return classifierVsPlayBookScoreMap;
    }

    public HashMap<String, HashMap<Long, Integer>> getFieldsVsPlayBookScoreMap() {
        return fieldsVsPlayBookScoreMap;
    }

    public HashMap<String, HashMap<Long, Integer>> getCRNVsPlayBookScoreMap() {
        return crnVsPlayBookScoreMap;
    }

    public HashMap<Long, List<Long>> getPlayBookVsLogType() {
        return playBookVsLogType;
    }

    /**
     * <p>
     * this class will read and parse the PlaybookRecommendation.xml
     * </p>
     */
    public static class PlayBookXMLHandler {

        /**
         * loads the xml data by calling methods
         */
        public static void loadXMLData() {

            // Subclasses XMLHandler only to replace parseXml with a DOM parse whose factory
            // rejects DOCTYPE declarations and turns off external entities, external DTD loading
            // and XInclude; fileName, document and rootElement are fields inherited from
            // XMLHandler.
            XMLHandler xmlHandler = new XMLHandler(PLAY_BOOK_RECOMMENDATION_FILE_PATH) {

                /**
                 * override with secured xml buiding
                 */
                @Override
                public void parseXml() {

                    try {

                        // A missing file is raised here and caught below, so it is only logged and
                        // this method does not set document or rootElement.
                        if (!isFileExist()) {
                            throw new FileNotFoundException(fileName);
                        }

                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setValidating(false);
                        // If the parser implementation does not recognise one of these attributes,
                        // setAttribute throws IllegalArgumentException; the catch below logs it
                        // and the file is left unparsed.
                        factory.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", true);
                        factory.setAttribute("http://xml.org/sax/features/external-general-entities", false);
                        factory.setAttribute("http://xml.org/sax/features/external-parameter-entities", false);
                        factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        factory.setAttribute("http://apache.org/xml/features/xinclude", false);
                        factory.setAttribute("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
                        // Namespace processing stays on and comment nodes are dropped from the
                        // built DOM.
                        factory.setAttribute("http://xml.org/sax/features/namespaces", true);
                        factory.setAttribute("http://apache.org/xml/features/include-comments", false);

                        File portFile = new File(fileName);
                        document = factory.newDocumentBuilder().parse(portFile);
                        rootElement = document.getDocumentElement();
                    } catch (Exception e) {
                        // Errors are logged and not rethrown, so loadXMLData still goes on to the
                        // loaders with whatever root element the handler holds.
                        LOGGER.log(Level.SEVERE, "Error reading/parsing file ", e);
                    }
                }
            };

            // loadLogTypeVsBlocks runs last, so the UVHValues data object it fetches is built from
            // a uvhSet that already holds every block pattern from the classifier and field
            // entries as well as its own patterns.
            loadReportVsClassifier(xmlHandler);
            loadCRNClassifier(xmlHandler);
            loadCriteriaVsClassifier(xmlHandler);
            loadClassifierVsBlocks(xmlHandler);
            loadFieldsVsBlocks(xmlHandler);
            loadLogTypeVsBlocks(xmlHandler);
            LOGGER.log(Level.INFO, "loaded playbook related xml data");
        }

        static void loadReportVsClassifier(XMLHandler xmlHandler) {
            Element rootElement = xmlHandler.getRootElement();
            // Only the first ReportClassifiers element is used, and getElementsByTagName matches
            // descendants at any depth below it.
            Element parentNode = (Element) (rootElement.getElementsByTagName("ReportClassifiers")).item(0);

            NodeList nodeList = parentNode.getElementsByTagName("ReportVsClassifier");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Element currentNode = (Element) nodeList.item(i);
                // A UNIQUE_KEY that appears on more than one element keeps only the classifier
                // list of the last element read.
                String uniqueKey = currentNode.getAttribute("UNIQUE_KEY");

                String classifier = currentNode.getAttribute("classifier");

                // Trimming makes the attribute classifier="A, B ,C" become the list [A, B, C], so
                // these names match classifier keys that were written without spaces.
                List<String> classifierList = Arrays.stream(classifier.split(",")).map(singleClassifier -> singleClassifier.trim()).collect(Collectors.toList());
                reportVsClassifiers.put(uniqueKey, classifierList);
            }
            LOGGER.log(Level.INFO, "loaded report vs classifier");
        }

        static void loadCRNClassifier(XMLHandler xmlHandler) {

            Element rootElement = xmlHandler.getRootElement();
            Element parentNode = (Element) (rootElement.getElementsByTagName("CRNClassifiers")).item(0);
            NodeList nodeList = parentNode.getElementsByTagName("CrnVsClassifier");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Element currentNode = (Element) nodeList.item(i);
                // Duplicate crn values behave the same way: the last element's classifier list
                // replaces the earlier one.
                String crn = currentNode.getAttribute("crn");

                String classifierListString = currentNode.getAttribute("classifier");

                // Same comma split and trim as the report classifiers, so "A, B" gives [A, B].
                List<String> classifiersList = Arrays.asList(classifierListString.split(",")).stream().map(classifier -> classifier.trim()).collect(Collectors.toList());
                crnVsClassifiers.put(crn, classifiersList);
            }
            LOGGER.log(Level.INFO, "loaded crn vs classifier");

        }

        static void loadCriteriaVsClassifier(XMLHandler xmlHandler) {

            Element rootElement = xmlHandler.getRootElement();
            Element parentNode = (Element) (rootElement.getElementsByTagName("CriteriaClassifiers")).item(0);
            NodeList nodeList = parentNode.getElementsByTagName("CriteriaVsClassifier");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element currentNode = (Element) nodeList.item(i);

                // Key and value are upper-cased here, and getMatchingClassifierForCriteria
                // upper-cases each element it looks up, so criteria match regardless of case; the
                // classifier itself keeps its case.
                String key = currentNode.getAttribute("key").toUpperCase();

                String value = currentNode.getAttribute("value").toUpperCase();
                // XML entries always store comparator 1, as the text "1", so a lookup list must
                // carry "1" in that position to reach their classifier.
                int comparator = 1;

                String classifier = currentNode.getAttribute("classifier");

                // Order is key, value, comparator, classifier; for example key="os",
                // value="windows", classifier="X" gives [OS, WINDOWS, 1, X]. criteriaVsClassifiers
                // has three map levels above a String, and getMatchingClassifierForCriteria walks
                // one list element per level.
                LinkedList<String> criteriaLinkedList = new LinkedList<String>(Arrays.asList(key, value, String.valueOf(comparator), classifier));

                updateCriteriaVsClassifier(criteriaLinkedList);

            }
            LOGGER.log(Level.INFO, "loaded criteria vs classifier");

        }

        static void loadClassifierVsBlocks(XMLHandler xmlHandler) {
            Element rootElement = xmlHandler.getRootElement();

            Element parentNode = (Element) (rootElement.getElementsByTagName("ClassifierBlocks")).item(0);

            NodeList nodeList = parentNode.getElementsByTagName("ClassifierVsBlock");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element currentNode = (Element) nodeList.item(i);

                String blocks = currentNode.getAttribute("blocks");
                // Each trimmed block uvh pattern becomes a value of classifierVsBlocks and,
                // through uvhSet, a pattern that the UVHValues query must fetch.
                List<String> blockList = Arrays.asList(blocks.split(",")).stream().map(block -> block.trim()).collect(Collectors.toList());

                String blocks_name = currentNode.getAttribute("blocks_name");
                List<String> blocksNameList = Arrays.asList(blocks_name.split(","));

                String classifier = currentNode.getAttribute("classifier");

                // A repeated classifier attribute replaces the earlier block list, but the earlier
                // patterns stay in uvhSet.
                classifierVsBlocks.put(classifier, blockList);
                uvhSet.addAll(blockList);
            }
            LOGGER.log(Level.INFO, "loaded classifier vs blocks");

        }

        static void loadFieldsVsBlocks(XMLHandler xmlHandler) {
            Element rootElement = xmlHandler.getRootElement();

            Element parentNode = (Element) (rootElement.getElementsByTagName("FieldVsBlocksCategory")).item(0);

            NodeList nodeList = parentNode.getElementsByTagName("FieldVsBlocks");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element currentNode = (Element) nodeList.item(i);

                String blocks = currentNode.getAttribute("blocks");

                // Block patterns are trimmed and added to uvhSet here, so getFieldVsPlayBooks can
                // later resolve them through the UVHValues data object.
                List<String> blockList = Arrays.asList(blocks.split(",")).stream().map(block -> block.trim()).collect(Collectors.toList());
                uvhSet.addAll(blockList);

                String fieldsString = currentNode.getAttribute("fields");

                // Every field named in one element is put with the same block list instance, so
                // fields="f1, f2" maps both f1 and f2 to one shared list.
                Arrays.asList(fieldsString.split(",")).stream().forEach(currentField -> {
                    currentField = currentField.toString().trim();

                    fieldsVsBlocks.put(currentField, blockList);
                });

            }
            LOGGER.log(Level.INFO, "loaded fields vs blocks");

        }

        /**
         * loads the block vs logtype
         * @param xmlHandler
         */
        static void loadLogTypeVsBlocks(XMLHandler xmlHandler) {
            // The pairs are collected in this local map, not in the static field of the same name,
            // so that static field is not filled by this method.
            HashMap<String, String> blockPatternVsLogTypePattern = new HashMap<>();
            Element rootElement = xmlHandler.getRootElement();

            Element parentNode = (Element) (rootElement.getElementsByTagName("logTypeVsBlocksCategory")).item(0);

            NodeList nodeList = parentNode.getElementsByTagName("logTypeVsBlocks");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element currentNode = (Element) nodeList.item(i);

                String logTypePattern = currentNode.getAttribute("logType").trim();
                String blockPattern = currentNode.getAttribute("blocks").trim();

                // Both patterns go into uvhSet before getUVHDataObject runs below, so the fetched
                // UVHValues rows include them.
                uvhSet.add(logTypePattern);
                uvhSet.add(blockPattern);

                // Keyed by block pattern, so a block pattern listed twice keeps the logType of its
                // last entry.
                blockPatternVsLogTypePattern.put(blockPattern, logTypePattern);
            }
            DataObject uvhDataObject = EngineDBHandler.getUVHDataObject();
            // Each pattern pair is turned into ids; for example, if the block pattern resolves to
            // 12 and the logtype pattern to 3, then blockVsLogType gains 12 -> 3. A pair where
            // either lookup gives null is skipped.
            blockPatternVsLogTypePattern.forEach((blockPattern, logTypePattern) -> {
                Long blockId = PlayBookUtil.getUVHValueInDataObject(blockPattern, uvhDataObject);
                Long logTypeId = PlayBookUtil.getUVHValueInDataObject(logTypePattern, uvhDataObject);
                if (blockId != null && logTypeId != null) {
                    blockVsLogType.put(blockId, logTypeId);
                }
            });
            LOGGER.log(Level.INFO, "loaded block vs logtype");

        }

        /**
         * updates the criteria vs classifier
         * @param criteriaLinkedList
         */
        private static void updateCriteriaVsClassifier(LinkedList<String> criteriaLinkedList) {

            // Passes the shared static map, so the helper's inserts go directly into
            // criteriaVsClassifiers.
            PlayBookUtil.iterateThroughCriteriaVsClassifiers(criteriaLinkedList, criteriaVsClassifiers);
        }
    }

    /**
     * constructor initializes the classifier, field and crn vs playbooks maps and the playbook vs logtype map
     */
    public PlaybookRecommendationEngine() {

        // These two data objects feed the assignments below. new PlayBookDataInitializer() first
        // fills the same four fields from its own fetched data objects, and the assignments here
        // then recompute and replace them, so the final values come from the objects fetched on
        // these lines.
        DataObject uvhDataObject = EngineDBHandler.getUVHDataObject();
        DataObject playBookDataObject = EngineDBHandler.getPlayBookDataObject();

        PlayBookDataInitializer playBookDataInitializer = new PlayBookDataInitializer();

        classifierVsPlayBookScoreMap = playBookDataInitializer.getClassifierVsPlaybooks(uvhDataObject, playBookDataObject);
        fieldsVsPlayBookScoreMap = playBookDataInitializer.getFieldVsPlayBooks(uvhDataObject, playBookDataObject);
        // Must follow the classifier assignment, because getCRNvsPlayBooks reads this engine's
        // classifierVsPlayBookScoreMap field.
        crnVsPlayBookScoreMap = playBookDataInitializer.getCRNvsPlayBooks();
        // A null playbook id means no TEMPLATE_ID criteria, so every template row returned by the
        // STATUS-filtered playbook query is mapped.
        playBookVsLogType = playBookDataInitializer.getTemplatevsLogType(null);
    }

    /**
     * <p>
     * this class will initialize the templates data
     * </p>
     */
    public class PlayBookDataInitializer {

        /**
         * default constructor
         */
        public PlayBookDataInitializer() {
            // As a non-static inner class, the initializer writes these four maps into the
            // enclosing engine's fields rather than into its own state.
            DataObject uvhDataObject = EngineDBHandler.getUVHDataObject();
            DataObject playBookDataObject = EngineDBHandler.getPlayBookDataObject();

            classifierVsPlayBookScoreMap = getClassifierVsPlaybooks(uvhDataObject, playBookDataObject);
            fieldsVsPlayBookScoreMap = getFieldVsPlayBooks(uvhDataObject, playBookDataObject);
            // Placed after the classifier map is assigned, because getCRNvsPlayBooks scales the
            // entries of that field.
            crnVsPlayBookScoreMap = getCRNvsPlayBooks();
            playBookVsLogType = getTemplatevsLogType(null);
        }

        /**
         * will initialize the playbookprioritizers
         */
        public void initializePlayBookPrioritizers() {
            try {
                // A lookup or cast failure here is caught below and only logged, so no prioritizer
                // is updated.
                PlayBookDataAdapter playBookDataAdapter = (PlayBookDataAdapter) ObjectFactory.getInstance().getImpl("PLAYBOOK_DATA_ADAPTER");

                HashMap<Long, HashMap<String, Object>> profileVsPlayBookDataMap = playBookDataAdapter.getProfileVsPlayBookDataMap();

                // Passes the enclosing engine so the prioritizers and the stored crn and logtype
                // maps are built from this engine's score maps.
                initializePlayBookprioritizers(PlaybookRecommendationEngine.this, profileVsPlayBookDataMap, true);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while initializing playbookprioritizers", e);
            }

        }

        /**
         * initializes the playbookprioritizers map
         * @param playbookRecommendationEngine
         * @param profileVsPlayBookDataMap
         * @param needToDelegate
         */
        public void initializePlayBookprioritizers(PlaybookRecommendationEngine playbookRecommendationEngine, HashMap<Long, HashMap<String, Object>> profileVsPlayBookDataMap,
            Boolean needToDelegate) {
            try {
                PlayBookStorageHandler playBookStorageHandler = (PlayBookStorageHandler) ObjectFactory.getInstance().getImpl("PLAYBOOK_STORAGE_HANDLER");
                playBookStorageHandler.clearAlertprofileVsPlayBookPrioritizer();
                // Each profile is handled on its own; updatePlayBookPrioritizer catches its own
                // exceptions, so one failing profile does not stop the rest of the loop.
                profileVsPlayBookDataMap.forEach((alertProfileID, playBookDataMap) -> {
                    PlayBookDataManager.updatePlayBookPrioritizer(alertProfileID, playBookDataMap, playbookRecommendationEngine, playBookStorageHandler, needToDelegate);

                });

                // The crn score map and the template-to-logtype map are stored on the handler, and
                // EngineDataProvider later passes them from there to the prioritizers.
                playBookStorageHandler.setCRNScoreMapData(playbookRecommendationEngine.getCRNVsPlayBookScoreMap(), null);

                playBookStorageHandler.setPlayBookVsLogtype(playbookRecommendationEngine.getPlayBookVsLogType(), null);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while initializing playbookprioritizers", e);
            }

        }

        /**
         * get classifier vs templates map
         * @param uvhDataObject
         * @param playBookDataObject
         * @return
         */
        public HashMap<String, HashMap<Long, Integer>> getClassifierVsPlaybooks(DataObject uvhDataObject, DataObject playBookDataObject) {

            // This local map shadows the engine field of the same name; the engine only gets the
            // result when a caller assigns the return value.
            HashMap<String, HashMap<Long, Integer>> classifierVsPlayBookScoreMap = new HashMap<>();
            classifierVsBlocks.forEach((classifier, blockUVHList) -> {

                blockUVHList.forEach(uvhPattern -> {

                    // Resolves the pattern to its ADSIMBlock row and then to the related
                    // ADSIMDataBlock rows; the iterator is null when that resolution failed.
                    Iterator<Row> adsIMDataBlockRowIterator = EngineDBHandler.getAdsIMDataBlockRowIterator(uvhPattern, uvhDataObject, playBookDataObject);
                    // Passes 1 as the score argument, where getFieldVsPlayBooks passes 5 for its
                    // matches.
                    PlayBookUtil.loadTemplateWithScore(classifier, classifierVsPlayBookScoreMap, 1, adsIMDataBlockRowIterator);

                });

            });
            return classifierVsPlayBookScoreMap;
        }

        /**
         * get fields vs templates map
         * @param uvhDataObject
         * @param playBookDataObject
         * @return
         */
        public HashMap<String, HashMap<Long, Integer>> getFieldVsPlayBooks(DataObject uvhDataObject, DataObject playBookDataObject) {
            HashMap<String, HashMap<Long, Integer>> fieldsVsPlayBookScoreMap = new HashMap<>();

            // Walks every field key of the MultiKeyHashMap; the value is cast to List because
            // loadFieldsVsBlocks stores block lists there.
            fieldsVsBlocks.keySet().iterator().forEachRemaining(field -> {

                ((List<String>) fieldsVsBlocks.get(field)).forEach((String uvhPattern) -> {
                    Iterator<Row> adsIMDataBlockRowIterator = EngineDBHandler.getAdsIMDataBlockRowIterator(uvhPattern, uvhDataObject, playBookDataObject);

                    // Uses the field name as the key and 5 as the score argument for every
                    // template reached through that field's blocks.
                    PlayBookUtil.loadTemplateWithScore(field, fieldsVsPlayBookScoreMap, 5, adsIMDataBlockRowIterator);

                });
            });

            return fieldsVsPlayBookScoreMap;
        }

        /**
         * get crn vs templates map
         * @return
         */
        public HashMap<String, HashMap<Long, Integer>> getCRNvsPlayBooks() {
            HashMap<String, HashMap<Long, Integer>> crnVsPlayBookScoreMap = new HashMap<>();

            // Scores for a crn come only from its classifiers' entries in the engine's classifier
            // score map, so that map must already be filled.
            crnVsClassifiers.forEach((commonReportName, classifiers) -> {
                classifiers.forEach(classifier -> {
                    // Cloning stops replaceAll from changing the classifier map, and a classifier
                    // with no scores gives an empty map. For example, a template count of 2
                    // becomes 2 × CRN_SCORE in the crn's map.
                    HashMap<Long, Integer> scoreMap = (HashMap<Long, Integer>) classifierVsPlayBookScoreMap.getOrDefault(classifier, new HashMap<>()).clone();
                    scoreMap.replaceAll((templateId, count) -> count.intValue() * PlayBookConstants.ScoreConstants.CRN_SCORE.intValue());
                    // Called once per classifier of the crn, so the scaled maps of all its
                    // classifiers are combined under the same crn key.
                    PlayBookUtil.mergeAll(crnVsPlayBookScoreMap, scoreMap, commonReportName);
                });
            });
            return crnVsPlayBookScoreMap;
        }

        /**
         * get templates vs logtype map
         * @param playBookID
         * @return
         */
        public HashMap<Long, List<Long>> getTemplatevsLogType(Long playBookID) {
            HashMap<Long, List<Long>> playBooksVsLogType = new HashMap<>();
            try {
                // Runs a fresh playbook query instead of using a passed-in data object, so only
                // templates with STATUS 1 are mapped.
                DataObject playBookDataObject = PlayBookUtil.getDataObject(EngineDBHandler.getPlayBookSelectQuery());
                // A non-null id narrows the rows to that TEMPLATE_ID; a null id gives null
                // criteria, which reads every template row in the data object.
                Criteria criteria = Objects.nonNull(playBookID) ? new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), playBookID, 0) : null;
                Iterator<Row> dataTemplateRowIterator = playBookDataObject.getRows("ADSIMDataTemplate", criteria);

                while (dataTemplateRowIterator.hasNext()) {
                    Row dataTemplateRow = dataTemplateRowIterator.next();
                    Long templateID = (Long) dataTemplateRow.get("TEMPLATE_ID");
                    HashSet<Long> logTypeSet = new HashSet<>();
                    // Reads the ADSIMDataBlock rows related to this template row and turns each
                    // BLOCK_ID into a logtype id through blockVsLogType; a block with no mapping
                    // adds null.
                    playBookDataObject.getRows("ADSIMDataBlock", dataTemplateRow).forEachRemaining(dataBlockRow -> {
                        logTypeSet.add(blockVsLogType.get((Long) ((Row) dataBlockRow).get("BLOCK_ID")));
                    });
                    // The set removes duplicates and the helper drops the null, so blocks 12 and
                    // 13 that both map to logtype 3, plus an unmapped block 14, give [3].
                    playBooksVsLogType.put(templateID, new ArrayList<>(PlayBookUtil.removeNullinList(logTypeSet)));
                }
                LOGGER.log(Level.INFO, "loaded templates vs logtype data");
            } catch (DataAccessException e) {
                // On a data access error, the templates mapped before the failure are still
                // returned.
                LOGGER.log(Level.SEVERE, "Error while loading template vs logtype data", e);
            }

            return playBooksVsLogType;
        }

    }

    /**
     * <p>
     * this class updates the playbook prioritizers and the playbook execution history in the storage handlers
     * </p>
     */
    public static class PlayBookDataManager {

        /**
         * this method will update the PlayBookPrioritizer defined for a specific alert profile id
         * @param profileUniqueID
         * @param playBookData
         * @param playbookRecommendationEngine
         * @param playBookStorageHandler
         * @param needToDelegate
         */
        public static void updatePlayBookPrioritizer(Long profileUniqueID, HashMap<String, Object> playBookData, PlaybookRecommendationEngine playbookRecommendationEngine,
            PlayBookStorageHandler playBookStorageHandler, Boolean needToDelegate) {
            try {

                // A profile with no prioritizer gets a new one built with needToDelegate. An
                // existing prioritizer is updated in place, and needToDelegate is not passed on
                // that path.
                if (Objects.isNull(playBookStorageHandler.getPlayBookPrioritizer(profileUniqueID))) {
                    playBookStorageHandler.setPlayBookPrioritizer(profileUniqueID, new PlayBookPrioritizer(playBookData, playbookRecommendationEngine, needToDelegate), null);
                } else {

                    playBookStorageHandler.getPlayBookPrioritizer(profileUniqueID).checkAndUpdatePlayBookPrioritizer(playBookData, playbookRecommendationEngine);
                }
                LOGGER.log(Level.INFO, "updated PlayBookPrioritizer for {0}", String.valueOf(profileUniqueID));
            } catch (Exception e) {
                // Any exception, including a failure while building a prioritizer, is logged here
                // and not thrown, so the caller's loop over profiles goes on.
                LOGGER.log(Level.SEVERE, "Error whilte getting PlayBookStorageHandler class instance", e);

            }

        }

        /**
         * updates the playbook execution history for a single profile unique id
         * @param profileUniqueID
         * @param playBookID
         * @param executionID
         */
        public static void updatePlayBookExecutionHistory(Long profileUniqueID, Long playBookID, Long executionID) {
            try {
                PlayBookDataAdapter playBookDataAdapter = (PlayBookDataAdapter) ObjectFactory.getInstance().getImpl("PLAYBOOK_DATA_ADAPTER");
                PlayBookStorageHandler playBookStorageHandler = (PlayBookStorageHandler) ObjectFactory.getInstance().getImpl("PLAYBOOK_STORAGE_HANDLER");

                // If the handler holds no prioritizer for this profile, this call throws
                // NullPointerException, which the catch below logs; otherwise it returns the
                // updated execution queue.
                List<Long> executionQueue = playBookStorageHandler.getPlayBookPrioritizer(profileUniqueID).addAndUpdatePlayBookHistory(playBookID);
                // The queue is wrapped in a new ArrayList before being handed to the adapter,
                // together with the profile id.
                playBookDataAdapter.putProfileVsPlaybookRecommendationData(null, null, null, null, new ArrayList<>(executionQueue), profileUniqueID, true, false);
                LOGGER.log(Level.FINE, "updated PlayBookPrioritizer for ", profileUniqueID);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while updating playbookhistory", e);
            }
        }
    }

    /**
     * <p>
     * this class will fetch data from db
     * </p>
     */
    public static class EngineDBHandler {

        /**
         * get the data template select query
         * @return
         */
        public static SelectQuery getDataTemplateSelectQuery() {
            // Restricts the template query to rows whose STATUS is 1.
            return getDataTemplateSelectQuery(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(1), 0));
        }

        /**
         * get the data template select query along with criteria
         * @param criteria
         * @return
         */
        public static SelectQuery getDataTemplateSelectQuery(Criteria criteria) {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));

            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_DESCRIPTION"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"));
            // With null criteria the query has no filter and returns every ADSIMDataTemplate row.
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            return selectQuery;
        }

        /**
         * get the playbook select query
         * @return
         */
        private static SelectQueryImpl getPlayBookSelectQuery() {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));

            // ADSIMDataBlock and ADSIMDataLink join to templates on TEMPLATE_ID, and ADSIMBlock
            // joins to ADSIMDataBlock on BLOCK_ID, so one data object holds all four tables for
            // the later getRows calls.
            selectQuery.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"), new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataLink"), new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMBlock"), new String[] { "BLOCK_ID" }, new String[] { "BLOCK_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataBlock", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataLink", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMBlock", "*"));
            // Only templates with STATUS 1 and their related rows reach the data object.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(1), 0));

            return selectQuery;
        }

        /**
         * get the iterator for adsimdatablock
         * @param uvhPattern
         * @param uvhDataObject
         * @param playBookDataObject
         * @return
         */
        private static Iterator<Row> getAdsIMDataBlockRowIterator(String uvhPattern, DataObject uvhDataObject, DataObject playBookDataObject) {
            Row adsIMBlockRow = null;
            Iterator<Row> adsIMDataBlockRowIterator = null;
            try {
                // Maps a pattern to its GENVALUES block id and then to the ADSIMBlock row. Any
                // failure along the way, such as a pattern with no matching row, is logged, and
                // the method returns null.
                Row uvhRow = uvhDataObject.getRow("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhPattern, 0));
                Long blockID = (Long) uvhRow.get("GENVALUES");
                adsIMBlockRow = playBookDataObject.getRow("ADSIMBlock", new Criteria(Column.getColumn("ADSIMBlock", "BLOCK_ID"), blockID, 0));
                adsIMDataBlockRowIterator = PlayBookUtil.getAdsIMDataBlockRowIterator(playBookDataObject, adsIMBlockRow);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while getting adsimdatablock rows iterator", e);
            }

            return adsIMDataBlockRowIterator;
        }

        /**
         * get uvhvalues dataobject
         * @return
         */
        private static DataObject getUVHDataObject() {

            // Built from uvhSet at call time, so it holds only the patterns loaded before the
            // call.
            return PlayBookUtil.getUVHValuesDataObject(uvhSet.toArray(new String[0]));
        }

        /**
         * get playbook dataobject
         * @return
         */
        private static DataObject getPlayBookDataObject() {

            // The full joined playbook query runs again on every call; nothing is cached.
            DataObject playBookDataObject = PlayBookUtil.getDataObject(getPlayBookSelectQuery());
            return playBookDataObject;
        }

    }

    /**
     * <p>
     * this class will interact with other packages to do some functionalities like fetching Templates list and recommended templates
     * </p>
     */
    public static class EngineDataProvider {

        /**
         * get playbook list jsonobject
         * @param profileUniqueID
         * @param time
         * @param commonReportName
         * @param hostType
         * @param locale
         * @return
         */
        public static JSONObject getPlayBookList(Long profileUniqueID, Long time, String commonReportName, String hostType, Locale locale) {

            // Returns null on any exception, but a profile without a prioritizer still gets JSON
            // built from an empty recommendation map.
            try {

                PlayBookStorageHandler playBookStorageHandler = (PlayBookStorageHandler) ObjectFactory.getInstance().getImpl("PLAYBOOK_STORAGE_HANDLER");

                PlayBookPrioritizer playBookPrioritizer = playBookStorageHandler.getPlayBookPrioritizer(profileUniqueID);
                HashMap<String, Collection<Long>> recommendedPlayBookMap = new HashMap<>();

                if (Objects.isNull(playBookPrioritizer)) {

                    LOGGER.log(Level.SEVERE, "No PlayBookPrioritizer available for {0}", profileUniqueID);

                } else {

                    // Uses the crn score map and the template-to-logtype map that
                    // initializePlayBookprioritizers stored on the handler.
                    recommendedPlayBookMap = playBookPrioritizer.getRecommendedPlayBookMap(commonReportName, time, hostType, playBookStorageHandler.getCRNScoreMapData(), playBookStorageHandler.getPlayBookVsLogType());

                }
                return getPlayBookList(recommendedPlayBookMap, locale);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while getting playbooklist", e);
                return null;
            }
        }

        /**
         * accepts the recommendedplaybookmap to build jsonobject
         * @param recommendedPlayBookMap
         * @param locale
         * @return
         */
        private static JSONObject getPlayBookList(HashMap<String, Collection<Long>> recommendedPlayBookMap, Locale locale) {

            // Missing keys fall back to empty collections; the casts expect the prioritizer to
            // store Lists under the first two keys and a HashSet under the third.
            List<Long> executedPlayBookIds = (List<Long>) recommendedPlayBookMap.getOrDefault("EXECUTED_PLAYBOOK_IDS", new ArrayList<>());
            List<Long> recommendedPlayBooksFromStaticData = (List<Long>) recommendedPlayBookMap.getOrDefault("RECOMMENDED_PLAYBOOKS_FROM_STATIC_DATA", new ArrayList<>());

            HashSet<Long> recommendedPlayBookSet = (HashSet<Long>) recommendedPlayBookMap.getOrDefault("RECOMMENDED_PLAYBOOK_SET", new HashSet<>());

            // Executed playbook ids come first and static recommendations are appended after them;
            // addAll changes the list held in recommendedPlayBookMap and does not remove ids found
            // in both lists.
            executedPlayBookIds.addAll(recommendedPlayBooksFromStaticData);
            JSONArray recommendedPlayBookList = PlayBookUtil.buildTemplateDetailsForPlayBookList(executedPlayBookIds, locale);
            // The recommended set is passed so the helper can build the remaining playbooks as the
            // second JSON list.
            JSONArray otherPlayBookList = PlayBookUtil.getOtherPlayBookList(recommendedPlayBookSet, locale);
            JSONObject resultJson = PlayBookUtil.buildGetPlayBookListJson(recommendedPlayBookList, otherPlayBookList, locale);
            return resultJson;
        }

        /**
         * get recommendedplaybooklist for a given set of parameters
         * @param profileUniqueID
         * @param logGeneratedTime
         * @param commonReportName
         * @param hostType
         * @param locale
         * @return
         * @throws BaseStatusCode
         */
        public static JSONObject getRecommendedPlayBooks(Long profileUniqueID, Long logGeneratedTime, String commonReportName, String hostType, Locale locale)
            throws BaseStatusCode {
            try {
                PlayBookStorageHandler playBookStorageHandler = (PlayBookStorageHandler) ObjectFactory.getInstance().getImpl("PLAYBOOK_STORAGE_HANDLER");

                // Unlike getPlayBookList, a profile without a prioritizer gets a JSON object with
                // an empty GROUPS array, while any exception still makes the method return null.
                if (Objects.isNull(playBookStorageHandler.getPlayBookPrioritizer(profileUniqueID))) {

                    LOGGER.log(Level.SEVERE, "No PlayBookPrioritizer available for {0}", profileUniqueID);
                    return new JSONObject().put("GROUPS", new JSONArray());
                } else {
                    return playBookStorageHandler.getPlayBookPrioritizer(profileUniqueID).getRecommendedPlayBooks(commonReportName, logGeneratedTime, hostType, locale,
                        playBookStorageHandler.getCRNScoreMapData(), playBookStorageHandler.getPlayBookVsLogType());
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while getting recommended playbooks", e);
                return null;
            }

        }

        /**
         * walks the nested criteria vs classifiers map one criteria value at a time until a classifier string is reached
         * @param criteriaList
         * @return
         */
        private static String getMatchingClassifierForCriteria(LinkedList<String> criteriaList) {

            Iterator<String> criteriaListIterator = criteriaList.iterator();

            // The clone is a shallow copy of the top-level map only; the walk only reads, so the
            // static map is never changed.
            Object iteratingHashMap = criteriaVsClassifiers.clone();
            while (criteriaListIterator.hasNext()) {

                // Walks one upper-cased element per level. For example, [os, windows, 1] goes OS
                // -> map, WINDOWS -> map, 1 -> "X", and returns "X". A missing key at any level,
                // or a list that ends before a String is reached, gives null.
                String currentValue = criteriaListIterator.next().toUpperCase();
                Object currentObject = ((HashMap<String, HashMap<String, HashMap>>) iteratingHashMap).get(currentValue);

                if (Objects.isNull(currentObject)) {
                    return null;
                }
                if (currentObject instanceof String) {
                    return (String) currentObject;
                }
                iteratingHashMap = ((HashMap) iteratingHashMap).get(currentValue);
            }
            return null;
        }

        /**
         * Matches each criteria list separately, splits every matched classifier string on commas,
         * and drops duplicates and nulls; because a HashSet is used, the result order is not
         * defined.
         */
        public static ArrayList<String> getCriteriaClassifier(List<LinkedList<String>> criteriaLists) {

            HashSet<String> matchedCriteriaClassiferList = new HashSet<>();
            criteriaLists.forEach(criteriaList -> {
                matchedCriteriaClassiferList.addAll(PlayBookUtil.getListFromCommaSeparatedString(getMatchingClassifierForCriteria(criteriaList)));
            });
            return new ArrayList<>(PlayBookUtil.removeNullinList(matchedCriteriaClassiferList));

        }

        /**
         * get list of classifiers for list of unique report keys
         * @param reportUniqueKeys
         * @return
         */
        public static ArrayList<String> getMatchingClassifierForReport(List<String> reportUniqueKeys) {

            // Unknown report keys add nothing; classifiers shared by several keys appear once, in
            // no defined order.
            HashSet<String> classifierSet = new HashSet<String>();
            reportUniqueKeys.forEach(reportUniqueKey -> {
                classifierSet.addAll(reportVsClassifiers.getOrDefault(reportUniqueKey, new ArrayList<>()));
            });
            return new ArrayList<String>(PlayBookUtil.removeNullinList(classifierSet));
        }

        /**
         * get matching classifier for a given report unique key
         * @param reportUniqueKey
         * @return
         */
        public static ArrayList<String> getMatchingClassifierForReport(String reportUniqueKey) {
            // A null key returns null instead of an empty list, so callers must check the result
            // before using it.
            if (Objects.isNull(reportUniqueKey)) {
                return null;
            }
            return getMatchingClassifierForReport(Arrays.asList(reportUniqueKey));
        }

    }
}
