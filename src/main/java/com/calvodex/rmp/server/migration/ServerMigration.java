/*
 * Command-line tool run after the server folder moves; it rewrites stored repository paths that
 * contain the old folder so they point at the new one. main hands the old and new paths to
 * updateRepositoryPath, which checks the old path's format, starts a standalone database, and
 * rewrites matching local repository paths and then Elasticsearch data paths. Each rewrite goes
 * both to the database and through RepositoryUtil.updateConfigXML. It then updates path.repo in
 * elasticsearch.yml and stops the database in a finally block. All messages go through the shared
 * writer out.
 */
package com.calvodex.rmp.server.migration;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.rmp.admin.ProductConfiguration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESFileUtil;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ServerMigration {

	/**
	 * Created with autoflush, so every println reaches the console at once.
	 */
	static PrintWriter out = new PrintWriter(System.out, true);

	/**
	 * Matches a drive letter, a colon and a backslash at the start: "C:\Folder" passes, while "C:"
	 * and "/opt/app" fail.
	 */
	private static boolean isValidFilePath(String oldPath) {
		// Accepts absolute Windows paths such as C:\Folder
		String windowsPathRegex = "^[A-Za-z]:\\\\.*$";
		try {
			Pattern pattern = Pattern.compile(windowsPathRegex);
			Matcher matcher = pattern.matcher(oldPath);
			return matcher.matches();
		} catch (Exception e) {
			out.println("Exception in isValidFilePath : " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	private static boolean updateRepositoryPath(String oldPath, String newPath) {

		out.println(
				"updateRepositoryPath called...");

		boolean isSuccess = false;

		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();

		// This check runs before the try, so on bad input the database is never started and the
		// finally block that stops it is not reached.
		if (!isValidFilePath(oldPath)) {
			out.println("Please enter the path in correct format. Eg: C:\\Folder1\\Folder2 ");
			return isSuccess;
		}

		try {

			ProductConfiguration.loadMsvcrDll();

			// Canonicalising turns a relative or dotted new path into an absolute one, so the
			// stored paths receive a full path.
			newPath = new File(newPath).getCanonicalPath();

			out.println("Old Path : " + oldPath);
			out.println("Current Path : " + newPath);

			standAlonePersistence.startServer();

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository",
					"REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository",
					"REPOSITORY_PATH"));

			// Backslashes in the old path are doubled before it is used as the value compared
			// against REPOSITORY_PATH.
			Criteria criteria = new Criteria(
					Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH"),
					oldPath.replace("\\", "\\\\"), 10);
			// Restricts the first pass to repositories that are local and not marked deleted.
			criteria = criteria
					.and(new Criteria(
							Column.getColumn("RMPStorageRepository",
									"REPOSITORY_TYPE"),
							RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, 0));
			criteria = criteria
					.and(new Criteria(
							Column.getColumn("RMPStorageRepository", "IS_DELETED"),
							false, 0));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			if (!dataObj.isEmpty()) {
				
				Iterator rows = dataObj.getRows("RMPStorageRepository");
				while (rows.hasNext()) {

					Row row = (Row) rows.next();
					Long repositoryId = (Long) row.get("REPOSITORY_ID");
					String repositoryPath = (String) row.get("REPOSITORY_PATH");
					// Only the old prefix changes: with oldPath "C:\Old" and newPath "D:\New",
					// "C:\Old\data\repo" becomes "D:\New\data\repo".
					String updatedPath = repositoryPath.replace(oldPath, newPath);
					UpdateQuery updateQuery = new UpdateQueryImpl("RMPStorageRepository");
					criteria = new Criteria(
							new Column("RMPStorageRepository", "REPOSITORY_ID"),
							repositoryId, 0);
					updateQuery.setCriteria(criteria);
					updateQuery.setUpdateColumn("REPOSITORY_PATH", updatedPath);
					// The database row and the config XML entry are both updated for the same
					// repository, so the two stay in step.
					CommonUtil.getPersistence().update(updateQuery);
					JSONObject xmlAttributes = new JSONObject();
					xmlAttributes.put("ID", repositoryId);
					xmlAttributes.put("LOCATION", updatedPath);
					RepositoryUtil.updateConfigXML(xmlAttributes);
				}

			}

			// Second pass: joins repositories to their nodes and then to the node data paths, and
			// selects data paths containing the old path on repositories that are not deleted.
			query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPESNodesDetails",
					new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" },
					2);
			query.addJoin(join);
			Join join1 = new Join("RMPESNodesDetails", "RMPESDataPaths",
					new String[] { "UNIQUE_ID" }, new String[] { "NODE_ID" }, 2);
			query.addJoin(join1);

			criteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"),
					false, 0);
			criteria = criteria.and(new Criteria(
					Column.getColumn("RMPESDataPaths", "DATA_PATH"),
					oldPath.replace("\\", "\\\\"), 10));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "DATA_PATH"));
			// Ascending PATH_ID order fixes the order in which the data paths are rewritten.
			query.addSortColumn(new SortColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"), true));

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();

			for (int i = 0; i < rowcount; i++) {

				// Column indexes 0, 1 and 2 follow the order of the addSelectColumn calls above.
				Long repositoryId = (Long) model.getValueAt(i, 0);
				Long pathId = (Long) model.getValueAt(i, 1);
				String repositoryPath = (String) model.getValueAt(i, 2);

				String updatedPath = repositoryPath.replace(oldPath, newPath);

				UpdateQuery updateQuery = new UpdateQueryImpl("RMPESDataPaths");
				criteria = new Criteria(new Column("RMPESDataPaths", "PATH_ID"), pathId,
						0);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("DATA_PATH", updatedPath);
				CommonUtil.getPersistence().update(updateQuery);

				JSONObject xmlAttributes = new JSONObject();
				xmlAttributes.put("ID", repositoryId);
				xmlAttributes.put("PATH_ID", pathId);
				xmlAttributes.put("LOCATION", updatedPath);
				// PATH_ID is included here, unlike the first pass, so the XML update targets one
				// data path of the repository.
				RepositoryUtil.updateConfigXML(xmlAttributes);

			}

			// Set before the elasticsearch.yml update; that method catches its own errors, so the
			// return value reflects only the database and XML rewrites.
			isSuccess = true;

			updatePathRepoInEsConf(oldPath, newPath);
		} catch (Exception e) {
			out.println("Exception in updateRepositoryPath : " + LogWriter.getStackTrace(e));
		} finally {
			try {
				// Runs once the try has been entered, including after an exception, so the
				// database started above is always stopped.
				standAlonePersistence.stopDB();
				out.println(
						"updateRepositoryPath completed...");
			} catch (Exception e) {
				out.println(
						"Exception while stopping DB in updateRepositoryPath : " + LogWriter.getStackTrace(e));
			}
		}
		return isSuccess;
	}

	private static void updatePathRepoInEsConf(String oldProductPath, String newProductPath) {

		try {

			out.println("updatePathRepoInEsConf called.. ");

			// When a remote node is configured, path.repo is left unchanged.
			if (Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
				out.println("Remote repository configured !!");
				return;
			}

			HashMap<String, String> propertiesToBeUpdated = new HashMap<>();
			String existRepoPath = ESFileUtil
					.readConfFile(
							RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml",
							"path.repo");

			// Backslashes are doubled in both paths, so "C:\Old" becomes "C:\\Old" and can match a
			// path.repo value whose backslashes are doubled.
			oldProductPath = oldProductPath.replace("\\", "\\\\");
			newProductPath = newProductPath.replace("\\", "\\\\");

			// Paths are logged URL-encoded rather than raw.
			out.println("old Product Path : " + URLEncoder.encode(oldProductPath, "UTF-8"));
			out.println("new Product Path : " + URLEncoder.encode(newProductPath, "UTF-8"));
			out.println("old Path.repo : " + URLEncoder.encode(existRepoPath, "UTF-8"));

			existRepoPath = existRepoPath.replace(oldProductPath, newProductPath);
			out.println("new Path.repo : " + URLEncoder.encode(existRepoPath, "UTF-8"));

			// The stored value includes the key prefix, forming the whole "path.repo: ..." line
			// handed to ESUtils.editFile.
			propertiesToBeUpdated.put("path.repo", "path.repo: " + existRepoPath);
			ESUtils.editFile(
					RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml",
					propertiesToBeUpdated);

			out.println("updatePathRepoInEsConf finished.. ");
		} catch (Exception e) {

			out.println(
					"Exception while updating path.repo in elasticsearch.yml : " + LogWriter.getStackTrace(e));
		}
	}

	public static void main(String[] args) {

		out.println(
				"...............................Updating Repository path after Server Migration...............................");
		
		// Expects the old path as args[0] and the new path as args[1]; the completion line prints
		// only when the update reports success.
		if(updateRepositoryPath(args[0], args[1])) {
			out.println(
					"...............................Process completed...............................");
		}
		
		// Exits with status 0 after both success and failure, so a caller cannot tell the outcome
		// from the exit code.
		System.exit(0);
	}
}
