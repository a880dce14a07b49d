/*
 * Loads one threat-feed stream of tab-separated IP or URL-hash records into two stores. Address
 * ranges go to the ThreatStore under a version-named IP_RANGE tree. Reputation and categories for
 * each address or hash go to the DataStore in batches. processUpdateInputStream takes its column
 * layout from the caller's metadata or from a JSON header on the first line, and uses the first
 * column's name as the file type. It returns that layout so a stream without a header can be given
 * it later, while isValidRecord filters lines and twoPower decodes bitmask categories.
 */
package com.calvodex.ads.fw.common.threat.data.processor;

import com.calvodex.ads.fw.common.threat.Configuration;
import com.calvodex.ads.fw.common.threat.Versioning;
import com.calvodex.ads.fw.common.threat.data.DataStore;
import com.calvodex.ads.fw.common.threat.data.ThreatSourceData;
import com.calvodex.ads.fw.common.threat.data.ThreatStore;
import com.calvodex.ads.fw.common.util.IPAddressFormat;
import com.calvodex.ads.fw.common.util.SubnetUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatAnalyticsIntermediateProcessor {
    private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsIntermediateProcessor.class.getName());
    /**
     * Receives the low-to-high address range of each accepted IP record, under the IP_RANGE tree
     * name.
     */
    ThreatStore<String, Long, Long> threatStore;
    /**
     * Receives batched maps of reputation and categories, keyed by an IP's low address or by the
     * URL hash.
     */
    DataStore dataStore;

    public ThreatAnalyticsIntermediateProcessor(ThreatStore<String, Long, Long> threatStore, DataStore dataStore) {
        this.threatStore = threatStore;
        this.dataStore = dataStore;
    }

    /**
     * Returns the column headers actually used, and fullVersion only selects the three tree names.
     * isInMemoryUpdate makes IP records store just their range. A failure is logged with the
     * current line and rethrown, but the finally block still writes the pending batches, so the
     * stores can hold records read before the failure.
     */
    public JSONArray processUpdateInputStream(InputStream inputStream, JSONArray fileMetaData, Long fullVersion, boolean isInMemoryUpdate) throws Exception {
        String treeNameIP = Versioning.getThreatAnalyticsTreeName(fullVersion, Configuration.MapDBMapName.IP);
        String treeNameIPRange = Versioning.getThreatAnalyticsTreeName(fullVersion, Configuration.MapDBMapName.IP_RANGE);
        String treeNameUrl = Versioning.getThreatAnalyticsTreeName(fullVersion, Configuration.MapDBMapName.URLHASH);
        // Each map is written to the DataStore and cleared once it reaches 100 entries; the
        // finally block writes the remainder.
        int batchSize = 100;
        Map<Long, ThreatSourceData> ipSources = new HashMap<>();
        Map<String, ThreatSourceData> urlSources = new HashMap<>();
        String recordLine = null;
        JSONArray columnHeaders;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            recordLine = bufferedReader.readLine();
            // Caller metadata wins; otherwise the first line must parse as a JSON array of column
            // objects, each carrying a _NAME.
            columnHeaders = fileMetaData == null ? new JSONArray(recordLine) : fileMetaData;
            int reputationIndex = -1;
            int categoriesIndex = -1;
            int cidrIndex = -1;
            int ipUrlhashIndex = -1;
            JSONObject categoryMappings = null;
            HashMap<Integer, String> categoryMasks = new HashMap<>();
            /*
             * figure out the columnIndices and mappings
             */
            int numberOfColumns = columnHeaders.length();
            // IP and URLHASH share one index, so a header with both keeps the later one. For
            // CATEGORIES, _MAPPINGS maps comma-separated codes to values and _MASKS maps bit
            // positions to names; when both exist, mappings are used.
            for (int i = 0; i < numberOfColumns; i++) {
                JSONObject columnHeader = columnHeaders.getJSONObject(i);
                String columnName = columnHeader.getString("_NAME");
                switch (columnName) {
                    case "IP":
                    case "URLHASH":
                        ipUrlhashIndex = i;
                        break;
                    case "REPUTATION":
                        reputationIndex = i;
                        break;
                    case "CATEGORIES":
                        categoriesIndex = i;
                        categoryMappings = columnHeader.optJSONObject("_MAPPINGS");
                        JSONObject categoryMasksJO = columnHeader.optJSONObject("_MASKS");
                        if (categoryMasksJO != null) {
                            Iterator<?> keys = categoryMasksJO.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                categoryMasks.put(Integer.valueOf(key), categoryMasksJO.getString(key));
                            }
                        }
                        break;
                    case "CIDR":
                        cidrIndex = i;
                        break;
                }
            }
            // IP or URLHASH, REPUTATION and CATEGORIES must all be present, or the whole stream
            // fails through the catch block.
            if (ipUrlhashIndex == -1 || reputationIndex == -1 || categoriesIndex == -1) {
                throw new Exception();
            }
            /*
             * process each record
             */
            String fileType = columnHeaders.getJSONObject(0).getString("_NAME");
            // A bracketed first line was the header and is skipped; otherwise, as when the caller
            // supplied metadata, that first line is handled as a record.
            recordLine = isMetaDataLine(recordLine) ? bufferedReader.readLine() : recordLine;
            while (recordLine != null) {
                // Reset for each record. The decrement happens before the add, so at most 7
                // categories are kept: values 7 down to 1 pass, and the eighth decrement reaches
                // 0.
                int categoryLimit = 8;
                // Lines failing the fixed-position checks are skipped without error.
                if (!isValidRecord(fileType, recordLine)) {
                    recordLine = bufferedReader.readLine();
                    continue;
                }
                String[] recordValues = recordLine.split("\t");
                ThreatSourceData threatSourceData = new ThreatSourceData();
                switch (fileType) {
                    case "IP":
                        long ipValue = Long.parseLong(recordValues[ipUrlhashIndex]);
                        IPAddressFormat ipAddress = new IPAddressFormat(ipValue);
                        // The dotted address plus the CIDR column, such as "/24", defines the
                        // subnet, and inclusive host count is set before getInfo so the low and
                        // high addresses reflect it.
                        SubnetUtils subnetUtils = new SubnetUtils(ipAddress.getDottedNotation() + "/" + recordValues[cidrIndex]);
                        subnetUtils.setInclusiveHostCount(true);
                        SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                        // In-memory updates need only the range, so reputation, categories and the
                        // DataStore write are skipped.
                        if (isInMemoryUpdate) {
                            threatStore.put(treeNameIPRange, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                            break;
                        }
                        // A record too short to reach the reputation column leaves reputation
                        // unset rather than failing.
                        if (recordValues.length > reputationIndex) {
                            threatSourceData.setReputation(Integer.parseInt(recordValues[reputationIndex]));
                        }
                        JSONArray categories = new JSONArray();
                        if (categoryMappings != null) {
                            String[] categoryKeys = recordValues[categoriesIndex].split(",");
                            for (String categoryKey : categoryKeys) {
                                Object categoryMappingValue = categoryMappings.opt(categoryKey);
                                // The counter drops for every key, mapped or not, so unknown codes
                                // use up slots: with eight keys only the first seven can be added.
                                if (--categoryLimit > 0 && categoryMappingValue != null) {
                                    categories.put(categoryMappingValue);
                                }
                            }
                        } else if (!categoryMasks.isEmpty()) {
                            // The column holds an integer bitmask: 5 sets bits 0 and 2, so the
                            // names under mask keys 0 and 2 are added. Here only matching bits use
                            // up the limit, and which ones survive it follows the HashMap's key
                            // order.
                            int categoryKey = Integer.parseInt(recordValues[categoriesIndex]);
                            for (Integer mask : categoryMasks.keySet()) {
                                if ((twoPower(mask) & categoryKey) != 0 && --categoryLimit > 0) {
                                    categories.put(categoryMasks.get(mask));
                                }
                            }
                        }
                        threatSourceData.setCategories(categories);
                        IPAddressFormat ipAddressFormat = new IPAddressFormat(subnetInfo.getLowAddress());
                        // Keyed by the subnet's low address, so two records for the same network
                        // in one batch keep only the later one.
                        ipSources.put(ipAddressFormat.getDecimal(), threatSourceData);
                        if (ipSources.size() >= batchSize) {
                            dataStore.putIPThreatSourceData(treeNameIP, ipSources);
                            ipSources.clear();
                        }
                        // The range is stored for every IP record, after its source data is
                        // queued.
                        threatStore.put(treeNameIPRange, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                        break;
                    case "URLHASH":
                        if (recordValues.length > reputationIndex) {
                            threatSourceData.setReputation(Integer.parseInt(recordValues[reputationIndex]));
                        }
                        categories = new JSONArray();
                        if (categoryMappings != null) {
                            String[] categoryKeys = recordValues[categoriesIndex].split(",");
                            for (String categoryKey : categoryKeys) {
                                Object categoryMappingValue = categoryMappings.opt(categoryKey);
                                if (--categoryLimit > 0 && categoryMappingValue != null) {
                                    categories.put(categoryMappingValue);
                                }
                            }
                        } else if (!categoryMasks.isEmpty()) {
                            int categoryKey = Integer.parseInt(recordValues[categoriesIndex]);
                            for (Integer mask : categoryMasks.keySet()) {
                                if ((twoPower(mask) & categoryKey) != 0 && --categoryLimit > 0) {
                                    categories.put(categoryMasks.get(mask));
                                }
                            }
                        }
                        threatSourceData.setCategories(categories);
                        // A repeated hash within one batch overwrites the earlier entry.
                        urlSources.put(recordValues[ipUrlhashIndex], threatSourceData);
                        if (urlSources.size() >= batchSize) {
                            dataStore.putURLThreatSourceData(treeNameUrl, urlSources);
                            urlSources.clear();
                        }
                        break;
                    default:
                        throw new Exception();
                }
                recordLine = bufferedReader.readLine();
            }
        } catch (Exception e) {
            // recordLine holds the line being handled, or the header line, when the failure
            // occurred.
            LOGGER.log(Level.SEVERE, "Exception: recordLine = {0}", new String[]{recordLine});
            throw e;
        } finally {
            // Runs on success and failure alike, so queued records are written even when the
            // stream aborts.
            if (ipSources.size() > 0) {
                dataStore.putIPThreatSourceData(treeNameIP, ipSources);
                ipSources.clear();
            }
            if (urlSources.size() > 0) {
                dataStore.putURLThreatSourceData(treeNameUrl, urlSources);
                urlSources.clear();
            }
        }
        return columnHeaders;
    }

    private static final HashMap<Integer, Long> POWERS = new HashMap<>();

    /**
     * Memoizes 2^power in the static POWERS map: twoPower(3) computes 8 once with Math.pow and
     * afterwards returns the cached value.
     */
    private static long twoPower(int power) {
        if (!POWERS.containsKey(power)) {
            POWERS.put(power, (long) Math.pow(2, power));
        }
        return POWERS.get(power);
    }

    /**
     * True when the trimmed line starts with '[' and ends with ']', the shape of the JSON header
     * array.
     */
    private static boolean isMetaDataLine(String line) {
        return line.trim().charAt(0) == '[' && line.trim().charAt(line.trim().length() - 1) == ']';
    }

    /**
     * Checks fixed positions, independent of the header indices. An IP line needs exactly 4 tab
     * fields, with fields 0 and 3 parsing as longs other than -1. A URLHASH line needs exactly 3
     * fields, a field 0 of at least 32 characters and a field 2 parsing as a long other than -1.
     * Any parse failure yields false.
     */
    private static boolean isValidRecord(String fileType, String recordLine) {
        try {
            String[] recordValues = recordLine.split("\t");
            switch (fileType) {
                case "IP":
                    return recordValues.length == 4 && Long.parseLong(recordValues[0]) != -1 && Long.parseLong(recordValues[3]) != -1;
                case "URLHASH":
                    return recordValues.length == 3 && recordValues[0].length() >= 32 && Long.parseLong(recordValues[2]) != -1;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
