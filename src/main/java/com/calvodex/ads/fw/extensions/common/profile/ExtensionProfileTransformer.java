/*
 * Formats cells of the extension-profile table: one method turns a stored user id into a user name
 * through the ExtensionProfileManager, and the other turns a millisecond timestamp into a date
 * string in the conversion locale. Both read the source column from the first entry of the
 * "defaultargs" array in the extra arguments. Both wrap every failure, including a null cell
 * value, in ExtensionException.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.table.transformer.CommonConfigTransformer;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;

import java.util.Locale;
import java.util.Map;

public class ExtensionProfileTransformer extends CommonConfigTransformer {

    public String getUserName(Object object,Map<Column, Object> row,Map<Object,Object> additonalArgs){
        Column[] defaultArgs=(Column[]) additonalArgs.get("defaultargs");
        try {
            Long userId= (Long) row.get(defaultArgs[0]);
            // A missing user id is treated as an error, not shown as a blank cell.
            if(userId==null){
                throw new ExtensionException("User ID is null");
            }
            ExtensionProfileManager profileManager=ExtensionProfileManager.getManagerInstance();
            return profileManager.getUserName(userId);
        }catch (Exception e){
            throw new ExtensionException("Error during getting user name for extension profile",e);
        }
    }

    public String convertMillisecondsToDateString(Object object,Map<Column, Object> row,Map<Object,Object> additonalArgs){
        Column[] defaultArgs = (Column[]) additonalArgs.get("defaultargs");
        try{
            Long milliseconds= (Long) row.get(defaultArgs[0]);
            if(milliseconds==null){
                throw new ExtensionException("Milliseconds is null");
            }
            // A zero timestamp is shown as "-", while a null one throws.
            if (milliseconds == 0) {
                return "-";
            }
            Locale locale = (Locale) additonalArgs.get("conversionLocale");
            // The locale comes from the "conversionLocale" argument and the pattern from
            // ExtensionUtil.getDateFormat.
            return ExtensionUtil.convertMilliSecondsToDate(milliseconds, locale, ExtensionUtil.getDateFormat());
        }catch (Exception e){
            throw new ExtensionException("Error during converting milliseconds to date string for extension profile",e);
        }
    }
}
