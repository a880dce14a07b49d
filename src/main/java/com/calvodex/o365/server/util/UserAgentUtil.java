/*
 * Turns raw HTTP User-Agent text into browser, version, device and OS fields, and builds search
 * criteria that map words a user types onto configured client names. On first use,
 * createUserAgentParserObject merges a customizable config file, a default config file and the
 * bundled ua_parser regexes into one YAML stream. It builds a caching parser from that stream and
 * loads the "ua_search-mapping" object that the criteria builder reads. The merge also sets shared
 * static state: the catch-all user-agent family name and the set of catch-all labels that searches
 * skip. Parsed maps are then rendered as a one-line summary, a localized JSON object or a pop-up
 * name/value array.
 */
package com.calvodex.o365.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.rules.Operator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ua_parser.CachingParser;
import ua_parser.Client;
import ua_parser.OS;
import ua_parser.Parser;
import ua_parser.UserAgent;

/**
 * Holds only static members, so the parser, the mapping, the patterns and the fallback values are
 * shared by every caller and are built lazily on first use.
 */
public class UserAgentUtil {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Stays null until createUserAgentParserObject runs; getParsedUserAgentMap checks for null to
     * trigger loading.
     */
    private static CachingParser userAgentParser = null;
    /**
     * The default file's "ua_search-mapping" object, combined with the custom file's mapping. Keys
     * are matched by substring against the words a user enters, and each value is the term put
     * into the criteria.
     */
    private static JSONObject userAgentCustomValues = null;
    /**
     * Family name given by the catch-all user_agent regex. When the parser returns this family,
     * the input was not recognised and only DEFAULT_DATA is filled.
     */
    private static String userAgentFallBackString = null;
    /**
     * Lower-cased replacement labels of the catch-all entries taken from JSON files. The set is
     * created anew on each merge, and search words equal to any of these labels are ignored.
     */
    private static Set<String> fallBackValuesToSkip = null;
    /**
     * The literal text "null". It is compared case-insensitively with parser fields and is written
     * as the replacement when no catch-all entry is configured.
     */
    private static final String NO_DATA_FOUND = "null";
    private static Pattern javaAgentPattern = null;
    private static Pattern versionCheckPattern = null;
    private static Pattern userAgentSlashedCheckPattern = null;

    /**
     * Keys of the parsed map. Because the map is a TreeMap, entries iterate in this declaration
     * order. A map from getParsedUserAgentMap holds either DEFAULT_DATA alone or the six other
     * keys.
     */
    public enum UA_ATTR {
        DEFAULT_DATA,
        CLIENT_NAME,
        CLIENT_VERSION,
        DEVICE_NAME,
        OS_NAME,
        OS_VERSION,
        RAW_DATA,
    }

    /**
     * Rebuilds the parser and the search mapping from the merged files. On any exception the error
     * is only logged, so the fields keep whatever value was assigned before the failure.
     */
    public static void createUserAgentParserObject() {
        String defaultFilePath = CustomOptionsHandler.CustomOptionFiles.USER_PARSER_CONFIGURATION.getDefaultFilePath();
        String customFilePath = CustomOptionsHandler.CustomOptionFiles.USER_PARSER_CONFIGURATION.getCustomizableFilePath();
        // Files are merged in the order custom, then default, then the bundled stream. Within each
        // section, earlier entries come first and later duplicates are dropped.
        try (InputStream parserYamlFileInput = UserAgentUtil.getMergedUserAgentParserFilesAsInputStream(Parser.class.getResourceAsStream("/ua_parser/regexes.yaml"), customFilePath, defaultFilePath)) {
            logger.log(Level.INFO, "Regexes files are being loaded after ServerStart or UserFile changes.");
            // 20000 is the cache capacity passed to CachingParser.
            userAgentParser = new CachingParser(parserYamlFileInput, 20000);

            if (new File(defaultFilePath).exists()) {
                final JSONObject defaultUserAgentMapObject = JSONUtil.loadJSONObjectFromFile(defaultFilePath);
                if (defaultUserAgentMapObject != null && !defaultUserAgentMapObject.isEmpty()) {
                    userAgentCustomValues = defaultUserAgentMapObject.optJSONObject("ua_search-mapping");
                }
            }
            // The default file must provide "ua_search-mapping". If it does not, the throw below
            // is caught and logged, and the mapping stays null, so the next criteria call retries
            // loading. The parser built above is kept either way.
            if (userAgentCustomValues == null) {
                throw new Exception("Default UserAgentParser File was Edited, UserAgent search Mapping cannot be performed.");
            }

            if (new File(customFilePath).exists()) {
                final JSONObject customUserAgentMapObject = JSONUtil.loadJSONObjectFromFile(customFilePath);
                if (customUserAgentMapObject != null && !customUserAgentMapObject.isEmpty()) {
                    // Combines the custom file's mapping with the default mapping held in
                    // userAgentCustomValues, so that both sets of keys are searchable.
                    com.calvodex.ads.fw.common.util.JSONUtil.mergeJSON(customUserAgentMapObject.optJSONObject("ua_search-mapping"), userAgentCustomValues, false);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Uses ProductHandler.isESEnabled to choose between the ES style and the column style of
     * criteria.
     */
    public static Criteria getUserAgentMappedValueCriteria(Column column, Criteria defaultCriteria, String userEnteredValue, final int operator) {
        return getUserAgentMappedValueCriteria(column, defaultCriteria, userEnteredValue, operator, ProductHandler.isESEnabled);
    }

    /**
     * Splits the entered text on single spaces and ANDs one criterion per word onto
     * defaultCriteria. For "Chrome v120 on Windows", "on" is skipped and "v120" becomes a
     * criterion on "120". "Chrome" and "Windows" each become an OR of the mapped values whose keys
     * contain that word. A word that matches no key and is longer than three characters is
     * searched as typed.
     */
    public static Criteria getUserAgentMappedValueCriteria(Column column, Criteria defaultCriteria, String userEnteredValue, final int operator, final boolean isESCriteria) {
        if (userAgentCustomValues == null) {
            createUserAgentParserObject();
        }
        // Matches whole words such as "10", "v10" and "10.2". "10.2.1" does not match because only
        // one dotted part is allowed, and neither does "V10", because only a lower-case "v" is
        // accepted.
        if (versionCheckPattern == null) {
            versionCheckPattern = Pattern.compile("((^v)?[0-9]+)(\\.[0-9]+)?");
        }
        if (userEnteredValue != null && !userEnteredValue.isEmpty()) {
            Set<String> mappingKeys = userAgentCustomValues.keySet();
            final String[] userValues = userEnteredValue.split(" ");
            for (String userValue : userValues) {
                // Skips the connector "on" used by getParsedUserAgentMapString, the empty pieces
                // left by repeated spaces, and catch-all labels such as the one the parser returns
                // for unknown agents.
                if (userValue.equalsIgnoreCase("on") || userValue.trim().isEmpty() || fallBackValuesToSkip.contains(userValue.toLowerCase())) {
                    continue;
                }
                if (versionCheckPattern.matcher(userValue).matches()) {
                    // Drops the leading "v", so "v10.2" searches for "10.2".
                    defaultCriteria = DBUtil.andCriteria(defaultCriteria, getCriteria(column, userValue.startsWith("v") ? userValue.substring(1) : userValue, operator, isESCriteria));
                } else {
                    Criteria localCriteria = null;
                    // Key matching is a case-insensitive substring test, so "edg" matches every
                    // key that contains it. Each match adds that key's mapped value, or the word
                    // itself if the value is not a string.
                    for (String key : mappingKeys) {
                        if (key.toLowerCase().contains(userValue.toLowerCase())) {
                            localCriteria = DBUtil.orCriteria(localCriteria, getCriteria(column, userAgentCustomValues.optString(key, userValue), operator, isESCriteria));
                        }
                    }
                    // A word of three characters or fewer is also searched as typed, ORed with any
                    // mapped values.
                    if (userValue.length() <= 3) {
                        localCriteria = DBUtil.orCriteria(localCriteria, getCriteria(column, userValue, operator, isESCriteria));
                    }
                    // A null localCriteria means no key matched and the word is longer than three
                    // characters, so the raw word alone is used.
                    defaultCriteria = DBUtil.andCriteria(defaultCriteria, localCriteria == null ? getCriteria(column, userValue, operator, isESCriteria) : localCriteria);
                }
            }
        }
        return defaultCriteria;
    }

    /**
     * For ES criteria, the operator only decides negation: the value is matched by CONTAINS or
     * MATCHES, and the result is negated for NOT_CONTAINS and NOT_LIKE. For other criteria,
     * operators 2 and 3 get the value wrapped in "*", so "Chrome" becomes "*Chrome*". Any other
     * operator uses the value unchanged.
     */
    private static Criteria getCriteria(final Column column, final String userValue, final int operator, final boolean isESCriteria) {
        if (isESCriteria) {
            final Criteria c = new Criteria(column, userValue, Operator.CONTAINS.getOperator(), false).or(new Criteria(column, userValue, Operator.MATCHES.getOperator(), false));
            return (operator == Operator.NOT_CONTAINS.getOperator() || operator == Operator.NOT_LIKE.getOperator()) ? c.negate() : c;
        }
        return new Criteria(column, ((operator == 2 || operator == 3) ? ("*" + userValue + "*") : userValue), operator, false);
    }

    /**
     * Returns null for null input. Otherwise it tries to read the text as a JSON array. When that
     * yields null, the next overload parses the raw text itself as a user agent.
     */
    public static Map<UA_ATTR, String> parseUserAgentAndGetMap(final String dataValue) {
        return (dataValue == null) ? null : parseUserAgentAndGetMap(JSONUtil.parseToJSONArray(dataValue), dataValue);
    }

    /**
     * Scans Name/Value entries and parses the first entry that either carries a "User-Agent" field
     * inside its Value or is named "UserAgent". Returns null when no entry qualifies.
     */
    public static Map<UA_ATTR, String> parseUserAgentAndGetMap(final JSONArray clientObjects, final String dataValue) {
        if (clientObjects == null) {
            return getParsedUserAgentMap(dataValue);
        }
        for (int i = 0; i < clientObjects.length(); i++) {
            final JSONObject userAgentDataObject = clientObjects.getJSONObject(i);
            String userAgentDataValue = userAgentDataObject.optString("Value", "");
            if (userAgentDataValue.contains("User-Agent")) {
                final JSONObject unParsedDataObject = new JSONObject(userAgentDataValue);
                // Reads the header directly when the Value is a JSON object with a "User-Agent"
                // key.
                String parsingData = unParsedDataObject.optString("User-Agent", null);
                if (parsingData == null) {
                    if (userAgentSlashedCheckPattern == null) {
                        userAgentSlashedCheckPattern = Pattern.compile(".*(User-Agent\":.+?\").*");
                    }
                    // When the key is not present as written, backslashes are removed from the
                    // serialized object and the header is pulled out by regex. For example,
                    // User-Agent\":\"Mozilla/5.0\" becomes "User-Agent":"Mozilla/5.0", the group
                    // is User-Agent":"Mozilla/5.0", and the replaceAll leaves Mozilla/5.0. With no
                    // match, parsingData stays null and an empty map is returned.
                    Matcher matcher = userAgentSlashedCheckPattern.matcher(unParsedDataObject.toString().replaceAll("\\\\", ""));
                    if (matcher.matches()) {
                        parsingData = matcher.group(1).replaceAll("User-Agent\":|\"", "").trim();
                    }
                }
                return getParsedUserAgentMap(parsingData);
            }
            if (userAgentDataObject.optString("Name", "").equalsIgnoreCase("UserAgent")) {
                return getParsedUserAgentMap(userAgentDataValue);
            }
        }
        return null;
    }

    /**
     * Builds text such as "Chrome v120.0 on Windows 10". Each part whose value is "-" is left out,
     * so an OS name of "-" gives "Chrome v120.0". Maps with fewer than five entries, such as the
     * single DEFAULT_DATA map, return that text or "-".
     */
    public static String getParsedUserAgentMapString(final Map<UA_ATTR, String> parsedData) {
        if (parsedData == null || parsedData.isEmpty()) {
            return "-";
        }
        if (parsedData.size() < 5) {
            return parsedData.getOrDefault(UA_ATTR.DEFAULT_DATA, "-");
        }
        final String clientVersion = parsedData.get(UA_ATTR.CLIENT_VERSION);
        final String osName = parsedData.get(UA_ATTR.OS_NAME);
        final String osVersion = parsedData.get(UA_ATTR.OS_VERSION);
        return parsedData.get(UA_ATTR.CLIENT_NAME) + ((clientVersion.equalsIgnoreCase("-")) ? "" : " v" + clientVersion) + (((osName.equalsIgnoreCase("-")) ? "" : (" on " + osName + ((osVersion.equalsIgnoreCase("-")) ? "" : (" " + osVersion)))));
    }

    /**
     * Returns the six fields under localized labels, or null for any map with fewer than five
     * entries, which covers the empty and DEFAULT_DATA-only results.
     */
    public static JSONObject getUserAgentResourceJsonObject(final Map<UA_ATTR, String> parsedData, ADSResourceBundle rb) {
        if (parsedData == null || parsedData.isEmpty() || parsedData.size() < 5) {
            return null;
        }
        return new JSONObject().put(rb.getString("o365.audit.param_name.more_info.browser_name"), parsedData.get(UA_ATTR.CLIENT_NAME))
                .put(rb.getString("o365.audit.param_name.more_info.browser_version"), parsedData.get(UA_ATTR.CLIENT_VERSION))
                .put(rb.getString("o365.audit.param_name.more_info.device"), parsedData.get(UA_ATTR.DEVICE_NAME))
                .put(rb.getString("o365.audit.param_name.more_info.os_name"), parsedData.get(UA_ATTR.OS_NAME))
                .put(rb.getString("o365.audit.param_name.more_info.os_version"), parsedData.get(UA_ATTR.OS_VERSION))
                .put(rb.getString("o365.audit.param_name.more_info.raw_data"), parsedData.get(UA_ATTR.RAW_DATA));
    }

    /**
     * Builds the same six localized fields as Name/Value rows and passes them through the property
     * pop-up formatter. Short maps return null here too.
     */
    public static JSONArray getUserAgentDataInPopUpFormat(final Map<UA_ATTR, String> parsedData, final ADSResourceBundle rb) {
        if (parsedData == null || parsedData.isEmpty() || parsedData.size() < 5) {
            return null;
        }
        return DataHandler.DataCustomizer.getJSONArrayForPropertyPopUp(new JSONArray().put(new JSONObject().put("Name", rb.getString("o365.audit.param_name.more_info.browser_name")).put("Value", parsedData.get(UA_ATTR.CLIENT_NAME)))
                .put(new JSONObject().put("Name", rb.getString("o365.audit.param_name.more_info.browser_version")).put("Value", parsedData.get(UA_ATTR.CLIENT_VERSION)))
                .put(new JSONObject().put("Name", rb.getString("o365.audit.param_name.more_info.device")).put("Value", parsedData.get(UA_ATTR.DEVICE_NAME)))
                .put(new JSONObject().put("Name", rb.getString("o365.audit.param_name.more_info.os_name")).put("Value", parsedData.get(UA_ATTR.OS_NAME)))
                .put(new JSONObject().put("Name", rb.getString("o365.audit.param_name.more_info.os_version")).put("Value", parsedData.get(UA_ATTR.OS_VERSION)))
                .put(new JSONObject().put("Name", rb.getString("o365.audit.param_name.more_info.raw_data")).put("Value", parsedData.get(UA_ATTR.RAW_DATA))));
    }

    /**
     * Returns an empty map for null input or when parsing throws. When the family is the
     * catch-all, the map holds only DEFAULT_DATA. Otherwise it holds six entries, in which missing
     * values are "-".
     */
    public static Map<UA_ATTR, String> getParsedUserAgentMap(final String data) {
        if (userAgentParser == null) {
            createUserAgentParserObject();
        }
        if (javaAgentPattern == null) {
            javaAgentPattern = Pattern.compile("^Java/[0-9._]+");
        }
        Map<UA_ATTR, String> json = new TreeMap<>();
        if (data == null) {
            return json;
        }
        try {
            Client agent = userAgentParser.parse(data);
            final UserAgent userAgent = agent.userAgent;
            String device = agent.device.family;
            final OS os = agent.os;
            // Plain Java client strings such as "Java/1.8.0_181", which the parser labels as
            // device "Spider", get device "-" instead.
            if (device != null && javaAgentPattern.matcher(data).matches() && device.equalsIgnoreCase("Spider")) {
                device = "-";
            }
            if (UserAgentUtil.userAgentFallBackString != null && UserAgentUtil.userAgentFallBackString.equalsIgnoreCase(userAgent.family)) {
                // Takes the text after the first "=" up to the first ";", so "client=Foo;x" gives
                // "Foo". Without "=", the start is 0. If ";" comes before "=", substring throws,
                // and the catch below returns the empty map.
                String splitData = data.substring(data.indexOf("=") + 1, data.contains(";") ? data.indexOf(";") : data.length());
                json.put(UA_ATTR.DEFAULT_DATA, splitData);
            } else {
                // Joins major and minor as "major.minor", treating null or "null" as absent. Major
                // "10" with no minor gives "10". A missing major gives "", which emptyNullChecker
                // turns into "-".
                final String osVersion = os.major != null && !os.major.equalsIgnoreCase(NO_DATA_FOUND) ? (os.major + ((os.minor != null && !os.minor.equalsIgnoreCase(NO_DATA_FOUND)) ? ("." + os.minor) : "")) : "";
                final String browserVersion = userAgent.major != null && !userAgent.major.equalsIgnoreCase(NO_DATA_FOUND) ? (userAgent.major + ((userAgent.minor != null && !userAgent.minor.equalsIgnoreCase(NO_DATA_FOUND)) ? ("." + userAgent.minor) : "")) : "";
                json.put(UA_ATTR.CLIENT_NAME, emptyNullChecker(userAgent.family));
                json.put(UA_ATTR.CLIENT_VERSION, emptyNullChecker(browserVersion));
                json.put(UA_ATTR.DEVICE_NAME, emptyNullChecker(device));
                json.put(UA_ATTR.OS_NAME, emptyNullChecker(os.family));
                json.put(UA_ATTR.OS_VERSION, emptyNullChecker(osVersion));
                json.put(UA_ATTR.RAW_DATA, data);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return json;
    }

    public static String getUserAgentFallBackString() {
        return userAgentFallBackString;
    }

    /**
     * Called during each merge for a user_agent_parsers section that has no catch-all entry. The
     * value is either the JSON-configured replacement or "null".
     */
    public static void setUserAgentFallBackString(String userAgentFallBackString) {
        UserAgentUtil.userAgentFallBackString = userAgentFallBackString;
    }

    /**
     * Maps null, blank and "null" values to "-", the placeholder the rendering methods test for.
     */
    private static String emptyNullChecker(String data) {
        return (data == null || data.trim().isEmpty() || data.trim().equalsIgnoreCase("null")) ? "-" : data;
    }

    /**
     * Collects YAML lines per section heading from each existing .json or .yaml file, in argument
     * order, then from the stream. Files with other extensions are ignored, and the stream is
     * closed here. The sections are then written back as one YAML document, with a catch-all
     * appended where a section lacks one.
     */
    private static InputStream getMergedUserAgentParserFilesAsInputStream(final InputStream inputStream, String... files) {
        final StringBuilder stringBuilder = new StringBuilder();
        final Map<String, List<String>> yamlFileData = new HashMap<>();
        final Map<String, JSONObject> fallBackRegexMap = new HashMap<>();
        for (String file : files) {
            if (!(new File(file).exists())) {
                logger.log(Level.FINE, "File not found for merging {0}, skipping....", file);
                continue;
            }
            if (file.toLowerCase().endsWith(".json")) {
                try {
                    processJSONObjectDataForJSONFile(new JSONObject(FileUtil.fileToString(file)), yamlFileData, fallBackRegexMap);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while getting the processed JSONObject on file " + file, e);
                }
            } else if (file.toLowerCase().endsWith(".yaml")) {
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                    processBufferReaderDataForYamlFile(bufferedReader, yamlFileData);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while getting the processed BufferReaderData on file " + file, e);
                }
            }
        }

        if (inputStream != null) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                processBufferReaderDataForYamlFile(bufferedReader, yamlFileData);
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while getting the processed BufferReaderData on InputStream", e);
            }
        }

        // The catch-all regex matches any text. Because it is appended at the end of a section, it
        // only applies when no earlier entry matches.
        String fallbackString = "- regex: \".*\"\n";
        fallBackValuesToSkip = new HashSet<>();
        for (String key : yamlFileData.keySet()) {
            stringBuilder.append("\n").append(key);
            List<String> listValues = yamlFileData.get(key);
            for (String listValue : listValues) {
                stringBuilder.append(listValue).append("\n");
            }
            // Append a catch-all regex entry when the section has none
            if (listValues.stream().noneMatch(val -> val.trim().startsWith(fallbackString.trim()))) {
                String fallbackReplacement = "";
                stringBuilder.append("\n  ").append(fallbackString).append("    ");
                switch (key.trim()) {
                    case "device_parsers:":
                        fallbackReplacement = "device_replacement";
                        String deviceFallBackData;
                        if (fallBackRegexMap.containsKey("device_parsers:")) {
                            deviceFallBackData = fallBackRegexMap.get("device_parsers:").getString(fallbackReplacement);
                            fallBackValuesToSkip.add(deviceFallBackData.toLowerCase());
                        } else {
                            deviceFallBackData = NO_DATA_FOUND;
                        }
                        stringBuilder.append(fallbackReplacement).append(": \"").append(deviceFallBackData).append("\"\n");
                        break;
                    case "os_parsers:":
                        fallbackReplacement = "os_replacement";
                        String osFallBackData;
                        if (fallBackRegexMap.containsKey("os_parsers:")) {
                            osFallBackData = fallBackRegexMap.get("os_parsers:").getString(fallbackReplacement);
                            fallBackValuesToSkip.add(osFallBackData.toLowerCase());
                        } else {
                            osFallBackData = NO_DATA_FOUND;
                        }
                        stringBuilder.append(fallbackReplacement).append(": \"").append(osFallBackData).append("\"\n");
                        break;
                    case "user_agent_parsers:":
                        fallbackReplacement = "family_replacement";
                        String fallBackString;
                        if (fallBackRegexMap.containsKey("user_agent_parsers:")) {
                            fallBackString = fallBackRegexMap.get("user_agent_parsers:").getString(fallbackReplacement);
                            fallBackValuesToSkip.add(fallBackString.toLowerCase());
                        } else {
                            fallBackString = NO_DATA_FOUND;
                        }
                        setUserAgentFallBackString(fallBackString);
                        stringBuilder.append(fallbackReplacement).append(": \"").append(fallBackString).append("\"\n");
                        break;
                    default:
                }
            }
        }

        // Removes the "\n" written before the first heading.
        if (stringBuilder.length() != 0) {
            stringBuilder.deleteCharAt(0);
        }
        return new ByteArrayInputStream(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Treats any line ending in ":" as a section heading, using the untrimmed line as the key, so
     * indentation is part of the key. Lines before the first heading are ignored. Each "-" item is
     * stored with a leading "\n" unless an identical line is already stored. The indented lines
     * that follow are kept only when their item was not a duplicate. Duplicates are found by exact
     * text, so quote or spacing differences keep both copies.
     */
    private static void processBufferReaderDataForYamlFile(final BufferedReader bufferedReader, final Map<String, List<String>> yamlFileData) throws Exception {
        String currentHeading = null;
        String data;
        boolean repeated = false;
        while ((data = bufferedReader.readLine()) != null) {
            if (data.isEmpty() || data.trim().startsWith("#")) {
                continue;
            }
            final String trimmedData = data.trim();
            if (trimmedData.endsWith(":")) {
                currentHeading = data;
                if (!yamlFileData.containsKey(data)) {
                    yamlFileData.put(currentHeading, new ArrayList<>());
                }
            } else if (currentHeading != null && yamlFileData.containsKey(currentHeading)) {
                final List<String> currentHeadingData = yamlFileData.get(currentHeading);
                if (trimmedData.startsWith("-")) {
                    if (currentHeadingData.contains(data) || currentHeadingData.contains("\n" + data)) {
                        repeated = true;
                    } else {
                        repeated = false;
                        currentHeadingData.add("\n" + data);
                    }
                } else if (!repeated) {
                    currentHeadingData.add(data);
                }
            }
        }
    }

    /**
     * Each top-level key other than "ua_search-mapping" names a section, and its array objects
     * become YAML items. {"regex":"Foo/(\\d+)","family_replacement":"Foo"} under
     * "user_agent_parsers" becomes "  - regex: 'Foo/(\d+)'" followed by the line
     * family_replacement: "Foo".
     */
    private static void processJSONObjectDataForJSONFile(final JSONObject jsonObject, final Map<String, List<String>> yamlFileData, final Map<String, JSONObject> fallBackRegex) throws Exception {
        if (jsonObject == null) {
            return;
        }
        boolean repeated = false;
        for (String key : jsonObject.keySet()) {
            if (key.isEmpty() || key.equalsIgnoreCase("ua_search-mapping")) {
                continue;
            }
            String mapKey = key + ":";
            if (!yamlFileData.containsKey(mapKey)) {
                yamlFileData.put(mapKey, new ArrayList<>());
            }
            final List<String> currentKeyData = yamlFileData.get(mapKey);
            final JSONArray keyData = jsonObject.getJSONArray(key);
            int arraySize = keyData.length();
            for (int i = 0; i < arraySize; ++i) {
                JSONObject dataValue = keyData.getJSONObject(i);
                final Set<String> regexKeys = dataValue.keySet();
                for (String regexKey : regexKeys) {
                    if (!regexKey.equals("regex") && !regexKey.equals("matcher")) {
                        continue;
                    }
                    // Only the first "regex" or "matcher" key in the object's key order is used,
                    // and "matcher" is written as "regex".
                    String dataStringValue = dataValue.getString(regexKey);
                    final String mainRegex = "  - regex: '" + dataStringValue + "'";
                    // A ".*" entry is not emitted. The first one per section is kept as that
                    // section's fallback source, and its properties are skipped because repeated
                    // is set to true.
                    if (dataStringValue.equals(".*")) {
                        if (!fallBackRegex.containsKey(mapKey)) {
                            fallBackRegex.put(mapKey, dataValue);
                        }
                        repeated = true;
                    } else if (!currentKeyData.contains(mainRegex) && !currentKeyData.contains("\n" + mainRegex)) {
                        repeated = false;
                        currentKeyData.add("\n" + mainRegex);
                    } else {
                        repeated = true;
                    }
                    break;
                }

                if (!repeated) {
                    for (String regexKey : regexKeys) {
                        // A "regex_flag" or "matcher_flag" key is written as regex_flag. Every
                        // other property is written as a quoted string.
                        if (regexKey.equals("regex_flag") || regexKey.equals("matcher_flag")) {
                            currentKeyData.add("    regex_flag: '" + dataValue.getString(regexKey) + "'");
                        } else if (!regexKey.equals("regex") && !regexKey.equals("matcher")) {
                            final String formattedString = regexKey + ": \"" + dataValue.getString(regexKey) + "\"";
                            currentKeyData.add("    " + formattedString);
                        }
                    }
                }
            }
        }
    }
}
