/*
 * Turns a stored notification mode number into a localized label for table display.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.table.transformer.CommonConfigTransformer;

import java.util.Locale;
import java.util.Map;

public class NotificationTemplateTransformer extends CommonConfigTransformer {
    public static final String DEFAULT_ARGS="defaultargs";

    public String getModeDisplayValue( Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs )
    {
       Column[] defaultArgs = (Column[])additionalArgs.get( NotificationTemplateTransformer.DEFAULT_ARGS );
       Locale locale = (Locale)additionalArgs.get( "conversionLocale" );

       try {
    	    // The first default-arg column holds the mode. It is mapped through Mode.getMode to a
    	    // bundle key and resolved in the conversion locale. Any failure, such as a mode with
    	    // no match, shows the raw value's toString instead.
    	    Integer value = (Integer)row.get( defaultArgs[0] );
    	    return I18N.getInstance().getBundle(locale).getString(NotificationTemplatesConstants.Mode.getMode(value).getKey());
       } catch( Exception ex ) {
	    return row.get(defaultArgs[0]).toString();
       }
    }
    
}
