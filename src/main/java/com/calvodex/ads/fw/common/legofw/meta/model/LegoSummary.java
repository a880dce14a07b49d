/*
 * Builds the summary of a table lego, an optional header and footer, from a config map and
 * serializes it. The "Header" and "Footer" lists each go through
 * LegoMetaUtil.flattenSingleElementToObject and, when that yields a map, become a LegoHeader or
 * LegoFooter; toJSON writes "header" and "footer" only for the parts that exist, so an empty
 * config gives {}.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.legofw.meta.LegoMetaUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
Summary class is used to define the summary to be displayed in the table lego type.
 */
class LegoSummary
{
    private LegoHeader summaryHeader;
    private LegoFooter summaryFooter;

    LegoSummary(Map<String, Object> summaryConfig)
    {
        // Each key is checked on its own, so a summary may have a footer without a header or the
        // reverse.
        if(summaryConfig.containsKey("Header"))
        {
            Map<String, Object> summaryHeaderConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) summaryConfig.get("Header"));

            if(summaryHeaderConfig != null)
            {
                this.summaryHeader = new LegoHeader(summaryHeaderConfig);
            }
        }

        if(summaryConfig.containsKey("Footer"))
        {
            Map<String, Object> summaryFooterConfig = (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) summaryConfig.get("Footer"));

            if(summaryFooterConfig != null)
            {
                this.summaryFooter = new LegoFooter(summaryFooterConfig);
            }
        }
    }

    JSONObject toJSON()
    {
        JSONObject summaryJSON = new JSONObject();
        if(summaryHeader != null)
        {
            summaryJSON.put("header", summaryHeader.toJSON());
        }

        if(summaryFooter != null)
        {
            summaryJSON.put("footer", summaryFooter.toJSON());
        }

        return summaryJSON;
    }
}
