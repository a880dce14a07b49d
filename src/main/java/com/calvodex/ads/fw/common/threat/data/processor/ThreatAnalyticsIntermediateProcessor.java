/*
 * Loads a tab-separated threat feed for one version into the stores. The first line is a JSON
 * array that describes the columns, unless the caller passes back the array an earlier call
 * returned. Its entries fix which columns hold the key, reputation, categories and CIDR, and the
 * name of the first entry selects IP or URLHASH records. Each valid record becomes a
 * ThreatSourceData, written to the DataStore in batches of a hundred, and IP records also add
 * their address range to the ThreatStore range tree. In-memory updates touch only that range tree.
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

public class ThreatAnalyticsIntermediateProcessor
{
    public ThreatAnalyticsIntermediateProcessor(final ThreatStore<String, Long, Long> threatStore, final DataStore dataStore)
    {
        this.threatStore = threatStore;
        this.dataStore = dataStore;
    }
    
    /**
     * Returns the column descriptor array in use, so the caller can pass it back as
     * persistedColumnMetadata next time. Any exception, including a bad header, is logged and
     * rethrown, but the batches collected so far are still written by the finally block.
     */
    public JSONArray processUpdateInputStream(final InputStream inputStream, JSONArray persistedColumnMetadata, Long version, final boolean isInMemoryUpdate) throws Exception
    {
        // Names the three trees for this version: IP source data, IP ranges and URL-hash source
        // data.
        final String treeNameIP = Versioning.getThreatAnalyticsTreeName(version, Configuration.MapDBMapName.IP);
        final String treeNameIPRange = Versioning.getThreatAnalyticsTreeName(version, Configuration.MapDBMapName.IP_RANGE);
        final String treeNameURL = Versioning.getThreatAnalyticsTreeName(version, Configuration.MapDBMapName.URLHASH);
        String recordLine = null;
        // Batch size: a source map is written to the DataStore and cleared once it holds this many
        // entries.
        final int chunkSize = 100;
        Map<Long, ThreatSourceData> ipSources = new HashMap<Long, ThreatSourceData>();
        Map<String, ThreatSourceData> urlSources = new HashMap<String, ThreatSourceData>();
        JSONArray recordFormat;
        try (final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream)))
        {
            recordLine = in.readLine();
            // A supplied descriptor array takes priority over the stream; the first line is still
            // read, and it is skipped below only if it is bracketed.
            recordFormat = (persistedColumnMetadata == null) ? new JSONArray(recordLine) : persistedColumnMetadata;
            int reputationPosition = -1;
            int categoriesPosition = -1;
            int cidrPosition = -1;
            int urlhashPosition = -1;
            JSONObject categoriesMapping = null;
            Map<Integer, String> categoriesMasks = new HashMap<Integer, String>();
            // Records the index of each known column name; a repeated name keeps its last index,
            // and unknown names are ignored.
            for (int totalElements = recordFormat.length(), i = 0; i < totalElements; ++i)
            {
                JSONObject columnName = recordFormat.getJSONObject(i);
                String s_name;
                switch (s_name = columnName.getString("_NAME")) {
                	// IP and URLHASH both name the record key column, whose index is kept in
                	// urlhashPosition.
                	case "IP" :
                	case "URLHASH":{
                		urlhashPosition = i;
                        break;                		
                	}
                	case "REPUTATION":{
                		reputationPosition = i;
                        break;
                	} 	
                	case "CATEGORIES": {
                        categoriesPosition = i;
                        // _MAPPINGS turns category codes into labels, and _MASKS maps bit
                        // positions to labels; when both are present, the mappings are used.
                        categoriesMapping = columnName.optJSONObject("_MAPPINGS");
                        JSONObject categoriesValueMasks = columnName.optJSONObject("_MASKS");
                        if (categoriesValueMasks != null)
                        {
                            for (Iterator<?> keys = categoriesValueMasks.keys(); keys.hasNext(); )
                            {
                                String key = (String)keys.next();
                                // A mask key that is not an integer throws NumberFormatException
                                // and aborts the load.
                                categoriesMasks.put(Integer.valueOf(key), categoriesValueMasks.getString(key));
                            }
                            break;
                        }
                        break;
                    }
                    case "CIDR": {
                        cidrPosition = i;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                
            }
            // The header must name the key, reputation and categories columns; without them no
            // record is read and a plain Exception is thrown.
            if (urlhashPosition == -1 || reputationPosition == -1 || categoriesPosition == -1)
            {
                throw new Exception();
            }
            // The name of the first column decides how every record is parsed; any name other than
            // IP or URLHASH makes every line invalid, so nothing is stored.
            final String recordType = recordFormat.getJSONObject(0).getString("_NAME");
            // Skips the first line only when it looks like a header, so with supplied metadata a
            // stream that starts straight with records keeps its first record.
            recordLine = (isMetaDataLine(recordLine) ? in.readLine() : recordLine);
            while (recordLine != null)
            {
                // Invalid lines are skipped without being logged.
                if (!isValidRecord(recordType, recordLine))
                {
                    recordLine = in.readLine();
                }
                else
                {
                    final String[] elements = recordLine.split("\t");
                    switch (recordType)
                    {
                        case "IP":
                        {
                            // The key column is parsed as a long, and its getDottedNotation text
                            // is joined to the CIDR column with a slash to form the subnet string.
                            long inetAddress = Long.parseLong(elements[urlhashPosition]);
                            IPAddressFormat ipAddress = new IPAddressFormat(inetAddress);
                            final SubnetUtils subnetUtils = new SubnetUtils(ipAddress.getDottedNotation() + "/" + elements[cidrPosition]);
                            subnetUtils.setInclusiveHostCount(true);
                            final SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                            // In-memory updates store only the range bounds as integers and skip
                            // the source data.
                            if (isInMemoryUpdate)
                            {
                                this.threatStore.put(treeNameIPRange, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                                break;
                            }
                            ThreatSourceData sourceData = new ThreatSourceData();
                            // Reputation is set only when the row reaches its column; categories
                            // are always set, even if the array is empty.
                            if (elements.length > reputationPosition)
                            {
                                sourceData.setReputation(Integer.parseInt(elements[reputationPosition]));
                            }
                            JSONArray categories = new JSONArray();
                            if (categoriesMapping != null)
                            {
                                String[] categoryValues = elements[categoriesPosition].split(",");
                                // limit is decremented before the test, so only the first seven
                                // codes can add labels; unknown codes add nothing but still use up
                                // a slot. For example, codes 1 to 9, all mapped, give seven
                                // labels.
                                for (int limit = 8, i2 = 0; i2 < categoryValues.length; ++i2)
                                {
                                    final Object mappedCategory = categoriesMapping.opt(categoryValues[i2]);
                                    if (--limit > 0)
                                    {
                                        if (mappedCategory != null)
                                        {
                                            categories.put(mappedCategory);
                                        }
                                    }
                                }
                            }
                            else if (!categoriesMasks.isEmpty())
                            {
                                // The categories column is read as an integer bit mask, and each
                                // mask bit set in it adds that bit's label. For example, the value
                                // 5 with masks {0:a, 1:b, 2:c} gives a and c.
                                int categoryMask = Integer.parseInt(elements[categoriesPosition]);
                                int limit2 = 8;
                                for (Integer maskBit : categoriesMasks.keySet())
                                {
                                    // Also caps at 7 matches; HashMap key order is not fixed.
                                    if ((twoPower(maskBit) & categoryMask) == 0x0L)
                                    {
                                        continue;
                                    }
                                    if (--limit2 > 0)
                                    {
                                        categories.put(categoriesMasks.get(maskBit));
                                    }
                                }
                            }
                            sourceData.setCategories(categories);
                            // Source data is keyed by the getDecimal value of the subnet's low
                            // address, while the range tree gets both the low and the high bound.
                            IPAddressFormat ipAddressFormat = new IPAddressFormat(subnetInfo.getLowAddress());
                            ipSources.put(ipAddressFormat.getDecimal(), sourceData);
                            // Writes the batch once it reaches 100 entries and starts a new one; a
                            // final partial batch is written in finally.
                            if (ipSources.size() >= chunkSize)
                            {
                                this.dataStore.putIPThreatSourceData(treeNameIP, ipSources);
                                ipSources.clear();
                            }
                            // The range is written for each record, not batched.
                            this.threatStore.put(treeNameIPRange, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                            break;
                        }
                        case "URLHASH":
                        {
                            // Reputation and categories are handled the same way as in the IP
                            // case.
                            ThreatSourceData sourceData = new ThreatSourceData();
                            if (elements.length > reputationPosition)
                            {
                                sourceData.setReputation(Integer.parseInt(elements[reputationPosition]));
                            }
                            JSONArray categories = new JSONArray();
                            if (categoriesMapping != null)
                            {
                                String[] categoryValues = elements[categoriesPosition].split(",");
                                for (int limit = 8, i2 = 0; i2 < categoryValues.length; ++i2)
                                {
                                    final Object mappedCategory = categoriesMapping.opt(categoryValues[i2]);
                                    if (--limit > 0)
                                    {
                                        if (mappedCategory != null)
                                        {
                                            categories.put(mappedCategory);
                                        }
                                    }
                                }
                            }
                            else if (!categoriesMasks.isEmpty())
                            {
                                int categoryMask = Integer.parseInt(elements[categoriesPosition]);
                                int limit2 = 8;
                                for (Integer maskBit : categoriesMasks.keySet())
                                {
                                    if ((twoPower(maskBit) & categoryMask) == 0x0L)
                                    {
                                        continue;
                                    }
                                    if (--limit2 > 0)
                                    {
                                        categories.put(categoriesMasks.get(maskBit));
                                    }
                                }
                            }
                            sourceData.setCategories(categories);
                            // URL records are keyed by the raw text of the key column; a repeated
                            // key replaces the earlier entry in the current batch.
                            urlSources.put(elements[urlhashPosition], sourceData);
                            if (urlSources.size() >= chunkSize)
                            {
                                this.dataStore.putURLThreatSourceData(treeNameURL, urlSources);
                                urlSources.clear();
                            }
                            break;
                        }
                        default:
                        {
                            throw new Exception();
                        }
                    }
                    recordLine = in.readLine();
                }
            }
        }
        catch (Exception e)
        {
            // Logs the last line read before the failure; for a header failure this is the header
            // line itself.
            LOGGER.log(Level.SEVERE, "Exception: recordLine = {0}", recordLine);
            throw e;
        }
        finally
        {
            // Runs on success and on failure alike, so a partial load still writes what was
            // parsed; an empty batch writes nothing.
            if (ipSources.size() > 0)
            {
                this.dataStore.putIPThreatSourceData(treeNameIP, ipSources);
                ipSources.clear();
            }
            if (urlSources.size() > 0)
            {
                this.dataStore.putURLThreatSourceData(treeNameURL, urlSources);
                urlSources.clear();
            }
        }
        return recordFormat;
    }
    
    /**
     * Returns 2 raised to the given power as a long and caches each result in POWERS; for example,
     * 3 gives 8.
     */
    private static long twoPower(final int position)
    {
        if (!ThreatAnalyticsIntermediateProcessor.POWERS.containsKey(position))
        {
            ThreatAnalyticsIntermediateProcessor.POWERS.put(position, (long)Math.pow(2.0, position));
        }
        return ThreatAnalyticsIntermediateProcessor.POWERS.get(position);
    }
    
    /**
     * Treats a line wrapped in [ ] as a header; an empty, blank or missing line is not a header.
     */
    private static boolean isMetaDataLine(final String recordLine)
    {
        return recordLine != null && !recordLine.trim().isEmpty() && recordLine.trim().charAt(0) == '[' && recordLine.trim().charAt(recordLine.trim().length() - 1) == ']';
    }
    
    /**
     * Checks fixed column indexes, not the header positions: an IP line needs exactly four fields,
     * with numeric first and fourth fields that are not -1; a URLHASH line needs three fields, a
     * first field of at least 32 characters and a numeric third field that is not -1. Any parse
     * error makes the line invalid, and split drops trailing empty fields, so an empty last field
     * fails the count.
     */
    private static boolean isValidRecord(final String recordType, final String recordLine)
    {
        try
        {
            final String[] elements = recordLine.split("\t");
            switch (recordType)
            {
                case "IP":
                {
                    return elements.length == 4 && Long.parseLong(elements[0]) != -1L && Long.parseLong(elements[3]) != -1L;
                }
                case "URLHASH":
                {
                    return elements.length == 3 && elements[0].length() >= 32 && Long.parseLong(elements[2]) != -1L;
                }
                default:
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Destinations for the range entries and for the batched source data, set by the constructor.
     */
    ThreatStore<String, Long, Long> threatStore;
    DataStore dataStore;
    private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsIntermediateProcessor.class.getName());
    private static final HashMap<Integer, Long> POWERS = new HashMap<Integer, Long>();
}
