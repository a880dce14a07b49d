package com.calvodex.o365.server.license;

/**
 * Common license adapter that never reports a user's license as expired and treats every module as
 * licensed.
 */
public class LicenseAdapterImpl implements com.calvodex.ads.fw.common.license.LicenseAdapter {
   @Override
   public boolean isLicenseExpired(long userId) throws Exception {
      return false;
   }

   @Override
   public boolean isModuleLicensed(String moduleName) {
      return true;
   }
}
