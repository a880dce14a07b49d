/*
 * Holds a hook passed at construction and exposes it through a getter, leaving CText value
 * transformation to subclasses. The constructor does not check the hook for null.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.io.Serializable;

public abstract class APFDiscHandlerHookImpl implements Serializable {
    private final APFDiscHandlerHook discHandlerHook;

    public APFDiscHandlerHookImpl(APFDiscHandlerHook discHandlerHook) {
        this.discHandlerHook = discHandlerHook;
    }

    public APFDiscHandlerHook getDiscHandlerHook() {
        return discHandlerHook;
    }

    public abstract Object getCTextTransformedValue(ColumnDefinition columnDefinition, String columnName, String value);
}
