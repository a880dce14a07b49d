package com.calvodex.ads.fw.common.export.adapter;

/**
 * Keeps the password a user sets for protecting the files of his exports
 * (EXPORT_PASSWORD_IMPL_CLASS implementation).
 */
public interface ExportPasswordAdapter {

    /**
     * Kept per user; the one password covers all of that user's exports.
     */
    String getPassword(long userId) throws Exception;

    void createOrUpdatePassword(long userId, String password) throws Exception;

    void deletePassword(long userId) throws Exception;
}
