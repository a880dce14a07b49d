/*
 * Implements ADSyncInterface with no behaviour: isCompleted always returns true, handleError
 * always returns false, which marks each error as unhandled, and all other methods do nothing.
 */
package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class ADSyncDefaultImpl implements ADSyncInterface{
	
		/**
		 * Each row passed in is discarded, so nothing read from the directory is kept.
		 */
		public void addRow(Properties prop) {}
		public boolean isCompleted() {
			return true;
		}
		public void initialize(String domainName, ArrayList objects, boolean isNewlyAddedDomain) {}
		public void initialize(String objectType, boolean isFullSync) {}
		public void waitForCompletion() {}
		public void waitForCompletion(String type) {}
		public void postNativeUpdation(Hashtable prop) {}
		public void handleDeletedObjects(String stage) throws Exception {}
		public void updateOtherObjects(Properties domainDetails) throws Exception {}
		public boolean handleError(Properties properties) {
			
			return false;
		} 

}
