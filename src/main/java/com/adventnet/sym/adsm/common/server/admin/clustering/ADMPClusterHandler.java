/*
 * Holds node-level cluster tasks for the current server: clearing this node's rows from the
 * cluster cache table, and installing a license file received in a cluster message once its hash
 * checks out. getInstance lazily creates one shared handler with double-checked locking. Both
 * tasks catch every exception and print it, so callers get no failure signal.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;

import java.io.File;
import java.util.Map;

public class ADMPClusterHandler {

	private static volatile ADMPClusterHandler handler = null;

	public static ADMPClusterHandler getInstance() {
		if (handler == null) {
			synchronized (ADMPClusterHandler.class) {
				if (handler == null) {
					handler = new ADMPClusterHandler();
				}
			}
		}
		return handler;
	}

	/**
	 * Delete the cached values in the ADMPClusterCache
	 */
	public void removeUnUpdatedNodeCache() {
		try {
			// The criteria compares NODE_NAME with the current node name using comparison code 0,
			// and filters on no other column.
			DataAccess.delete(new Criteria(Column.getColumn(ADMPClusterConstants.ADMPClusterCacheTable.TABLE,
					ADMPClusterConstants.ADMPClusterCacheTable.NODE_NAME), ClusterUtil.getCurrNodeName(), 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyLicense(Map<String, Object> data) {
		try {
			String fileName = "AdventNetClusterLicense.xml";
			// Expects LICENSE_FILE as a byte array and LICENSE_FILEHASH as a String. Values of
			// other types throw ClassCastException, which the catch below prints.
			byte[] liceFileContent = (byte[]) data.get("LICENSE_FILE");
			String fileHash = (String) data.get("LICENSE_FILEHASH");
			String licPath = EnvUtil.getCurrentServerProductHome() + File.separator + "temp" + File.separator + "license"
					+ File.separator + fileName;
			FileUtil.writeToFile(licPath, liceFileContent);
			File file = new File(licPath);
			// The license is copied and applied only when the hash check passes. The temp file is
			// deleted on both outcomes, but an exception thrown after writing skips that delete.
			if (FileManager.checkFileIntegregrity(file, fileHash)) {
				String new_license_dir = EnvUtil.getCurrentServerProductHome() + File.separator + "bin"
						+ File.separator + "license" + File.separator + fileName;
				File licefile = new File(new_license_dir);
				// Creating the parent folders lets the copy succeed when bin/license does not
				// exist yet.
				licefile.getParentFile().mkdirs();
				FileManager.copyFile(file, licefile);
				LicenseUtil.applyLicenseInNode(licefile.getAbsolutePath(), fileName);
			}
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
