/*
 * Wraps another handler hook and hands CText value transformation to it only when it implements
 * CTextTransformer. Otherwise the value comes back unchanged.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.profile_transformer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHookImpl;

public final class APFOnPremDiscHandlerHook extends APFDiscHandlerHookImpl {

    public APFOnPremDiscHandlerHook(APFDiscHandlerHook discHandlerHook) {
        super(discHandlerHook);
    }

    @Override
    public Object getCTextTransformedValue(ColumnDefinition columnDefinition, String tableName, String value) {
        APFDiscHandlerHook discHandlerHook = getDiscHandlerHook();
        // A runtime type check rather than the declared type decides delegation, so a hook without
        // the interface passes the value through unchanged.
        if (discHandlerHook instanceof APFDiscHandlerHook.CTextTransformer) {
            return ((APFDiscHandlerHook.CTextTransformer)discHandlerHook).getCTextTransformedValue(columnDefinition, tableName, value);
        }
        return value;
    }

}
