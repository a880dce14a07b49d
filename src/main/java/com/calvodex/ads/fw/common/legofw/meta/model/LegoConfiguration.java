/*
 * Looks up one lego by name in the configuration files from LegoFileManager and builds its model.
 * Files are searched in order, and the first one whose query yields a non-empty Lego list is
 * processed, after which the search stops. A second match in that same file is an error, and no
 * match anywhere raises LEGO_CONFIGURATION_NOT_FOUND. processLegoConfiguration turns the optional
 * Header, Footer and Summary elements and the type-specific part into model objects, which toJSON
 * writes back out.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSToolkitError;
import com.calvodex.ads.fw.common.legofw.meta.LegoFileManager;
import com.calvodex.ads.fw.common.legofw.meta.LegoMetaUtil;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.AttributeCriteria;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.TagCriteria;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.XmlQueryBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LegoConfiguration {

    private String legoName;
    private String legoTypeString;
    private LegoHeader legoHeader;
    private LegoFooter legoFooter;
    private LegoType legoType;
    private LegoSummary legoSummary;

    /**
     * Construction either leaves a populated configuration or throws an ADSException.
     */
    public LegoConfiguration(String legoName) {
        initialize(legoName);
    }

    private void initialize(String legoName) {
        LegoFileManager fileManager = LegoFileManager.getInstance();
        try {
            // A file whose result has no Lego entry is skipped, and the next file is tried.
            for (String configFile : fileManager.getLegoConfigurationFiles()) {
                AttributeCriteria nameCriteria = new AttributeCriteria("name", legoName);
                TagCriteria legoCriteria = new TagCriteria("Lego", nameCriteria);

            XmlQueryBuilder xmlQueryBuilder = new XmlQueryBuilder(configFile, legoCriteria);
            xmlQueryBuilder.setShouldCacheDocument(true);
                List<Map<String, Object>> legoConfigurations = xmlQueryBuilder.getAllElementsNested();
                if (!legoConfigurations.isEmpty()) {
                    Map<String, Object> legoConfiguration = legoConfigurations.get(0);
                    List<Map<String, Object>> legos = ((List<Map<String, Object>>) legoConfiguration.get("Lego"));
                    if (legos == null || legos.isEmpty()) {
                        continue;
                    }
                    // Duplicates are detected only within the first matching file; a same-named
                    // lego in a later file is never read because of the return below.
                    if (legos.size() > 1) {
                        throw new ADSException(ADSToolkitError.DUPLICATE_LEGO_CONFIGURATION, "Duplicate lego configuration found for name: " + legoName);
                    }
                    Map<String, Object> legoConfig = legos.get(0);
                    processLegoConfiguration(legoConfig);
                    return; // Found and processed the lego configuration
                }
            }
            throw new ADSException(ADSToolkitError.LEGO_CONFIGURATION_NOT_FOUND, "lego not found: " + legoName);
        } catch (ADSException e) {
            throw e;
        } catch (Exception e) {
            throw new ADSException(ADSToolkitError.ERROR_FETCHING_LEGO_CONFIGURATION, "Error fetching lego configuration for name: " + legoName, e);
        }
    }

    private void processLegoConfiguration(Map<String, Object> legoConfig) {
        // The stored name comes from the matched element rather than from the constructor
        // argument.
        this.legoName = (String) legoConfig.get("name");
        this.legoTypeString = (String) legoConfig.get("type");
        Map<String, Object> headerConfig = ((Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) legoConfig.get("Header")));
        if (headerConfig != null) {
            this.legoHeader = new LegoHeader(headerConfig);
        }
        Map<String, Object> footerConfig = ((Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) legoConfig.get("Footer")));
        if (footerConfig != null) {
            this.legoFooter = new LegoFooter(footerConfig);
        }
        // The type-specific model receives the lego name, its type string and the whole lego map.
        this.legoType = LegoType.getLegoType(legoName, legoTypeString, legoConfig, null);

        Map<String, Object> summaryConfig = ((Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) legoConfig.get("Summary")));
        if (summaryConfig != null) {
            this.legoSummary = new LegoSummary(summaryConfig);
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", this.legoName);
        json.put("type", this.legoTypeString);
        if (this.legoHeader != null) {
            json.put("header", this.legoHeader.toJSON());
        }
        if (this.legoFooter != null) {
            json.put("footer", this.legoFooter.toJSON());
        }
        if (this.legoType != null) {
            // The type part is keyed by the lego's own type attribute, so the output key changes
            // with the type.
            json.put(this.legoTypeString, this.legoType.toJSON());
        }
        if (this.legoSummary != null) {
            json.put("summary", this.legoSummary.toJSON());
        }

        return json;
    }
}
