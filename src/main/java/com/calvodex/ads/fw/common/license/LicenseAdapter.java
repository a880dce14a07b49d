/*
 * Contract for asking whether the license has expired and whether a named module is licensed.
 */
package com.calvodex.ads.fw.common.license;

public interface LicenseAdapter {

    public boolean isLicenseExpired(long days) throws Exception;

    public boolean isModuleLicensed(String moduleName) throws Exception;

}
