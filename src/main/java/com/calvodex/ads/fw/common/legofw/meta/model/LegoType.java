/*
 * Base for the lego content kinds and the factory that picks one from its type name. getLegoType
 * matches the name case-insensitively against the Type enum, then builds a LegoTabType from the
 * flattened "TabsType" entry or a LegoTableType from the flattened "Data" entry. toJSON returns
 * Object; LegoTabType returns a JSONArray and LegoTableType a JSONObject.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSToolkitError;
import com.calvodex.ads.fw.common.legofw.meta.LegoMetaUtil;

import java.util.List;
import java.util.Map;

abstract class LegoType
{
    enum Type
    {
        TABS_TYPE("tabsType"),
        TABLE_TYPE("tableType");
        private final String legoTypeName;

        Type(String legoTypeName)
        {
            this.legoTypeName = legoTypeName;
        }

        String getLegoTypeName()
        {
            return this.legoTypeName;
        }

        /**
         * Matching ignores case, e.g. "TABLETYPE" gives TABLE_TYPE; a null or unknown name matches
         * nothing and throws ADSException with INVALID_LEGO_TYPE.
         */
        static Type fromLegoTypeName(String legoTypeName)
        {
            for(Type type: values())
            {
                if(type.getLegoTypeName().equalsIgnoreCase(legoTypeName))
                {
                    return type;
                }
            }
            throw new ADSException(ADSToolkitError.INVALID_LEGO_TYPE, "Invalid lego type name: " + legoTypeName);
        }
    }
    private final Type type;

    LegoType(Type type)
    {
        this.type = type;
    }

    Type getType()
    {
        return this.type;
    }

    abstract Object toJSON();

    static LegoType getLegoType(String legoName, String legoType, Map<String, Object> legoConfigMap, String tabName)
    {
        Type type = Type.fromLegoTypeName(legoType);
        switch (type)
        {
            case TABS_TYPE:
                return new LegoTabType(legoName, (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) legoConfigMap.get("TabsType")));

            case TABLE_TYPE:
                // tabName is passed on to LegoTableType and from there to LegoColumns.
                return new LegoTableType(legoName, tabName, (Map<String, Object>) LegoMetaUtil.flattenSingleElementToObject((List<Map<String, Object>>) legoConfigMap.get("Data")));
            default:
                throw new ADSException(ADSToolkitError.INVALID_LEGO_TYPE, "Unsupported lego type: " + legoType);
        }
    }
}
