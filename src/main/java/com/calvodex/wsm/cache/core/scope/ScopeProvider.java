package com.calvodex.wsm.cache.core.scope;

/**
 * Implementations that return equal strings for two scopes make them share entries.
 */
public interface ScopeProvider<S> {

    /** The namespace the entries of this scope are kept under ("" for one shared namespace). */
    String getScope(S scope);
}
