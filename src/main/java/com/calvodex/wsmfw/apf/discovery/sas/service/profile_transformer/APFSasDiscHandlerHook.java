/*
 * A discovery handler hook that returns a column value in transformed cipher-text form. If the
 * wrapped custom hook implements CTextTransformer, that hook does the transformation. Otherwise
 * CipherTextDTTransformer is used, with the table name, column name and data type taken from the
 * column definition.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.profile_transformer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHookImpl;
import com.zoho.ear.dbencryptagent.udt.CipherTextDTTransformer;

public final class APFSasDiscHandlerHook extends APFDiscHandlerHookImpl
{
    /**
     * Created on first use and reused by later calls on this instance.
     */
    private CipherTextDTTransformer cipherTextDTTransformer;

    public APFSasDiscHandlerHook(APFDiscHandlerHook customDiscHandlerHook)
    {
        super(customDiscHandlerHook);
    }

    @Override
    public Object getCTextTransformedValue(ColumnDefinition columnDefinition, String tableName, String value)
    {
        // Created even when the custom hook ends up handling the value.
        if (cipherTextDTTransformer == null) {
            cipherTextDTTransformer = new CipherTextDTTransformer();
        }

        APFDiscHandlerHook discHandlerHook = getDiscHandlerHook();
        if (discHandlerHook instanceof APFDiscHandlerHook.CTextTransformer) {
            return ((APFDiscHandlerHook.CTextTransformer) discHandlerHook).getCTextTransformedValue(columnDefinition, tableName, value);
        }

        // Uses the table name from the column definition, not the tableName argument.
        return cipherTextDTTransformer.transform(columnDefinition.getTableName(), columnDefinition.getColumnName(), value, columnDefinition.getDataType());
    }
}
