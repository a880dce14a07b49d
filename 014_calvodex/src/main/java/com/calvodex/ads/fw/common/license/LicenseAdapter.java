/*
 * Reports whether a given user's license has expired, or throws on failure.
 */
package com.calvodex.ads.fw.common.license;

public interface LicenseAdapter {
    public boolean isLicenseExpired(long userId) throws Exception;
}
