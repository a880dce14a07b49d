/*
 * Loads a CSV file into a freshly rebuilt database table named ADSMCustomCSVData. main starts the
 * standalone persistence server and parses and checks the file with getCSVProps. It then rebuilds
 * the table from the header row with DropAndCreateTable and writes every data row, led by a
 * running id, to a delimited temp file under server.home/temp. That file is bulk-loaded with
 * DBUtil.dumpToDatabase and then deleted. Both the success path and the failure path call
 * closeConnections, and the process exits with code 0 on success or 1 after printing the error
 * message.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Imports the CSV file given as the first argument into the ADSMCustomCSVData table.
 */
public class CSVToDBImporter {
	/**
	 * Shared by main, which starts it, and closeConnections, which stops its database.
	 */
	static StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
	public static void main(String[] args) {
		try {
			// Only the first argument is read; without one the index exception reaches the catch
			// below and the process exits with code 1.
			String csvFile=args[0];
			
			if(!new File(csvFile).exists()) {
				throw new Exception("Error : File not exists: "+ csvFile);
			}
			File file = new File(csvFile);
			InputStream stream = new FileInputStream(file);
			Locale locale = I18NUtil.getDefultLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			
			// The server is started before parsing and table work, both of which come after this
			// call.
			standAlonePersistence.startServer();
			// clears the console (a Windows console; cmd is not there elsewhere)
			if (System.getProperty("os.name").startsWith("Windows")) {
				new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
			}
			// The "header" and "valueRows" keys are both set only when getCSVProps returns
			// normally; any check failure throws instead.
			Properties csvProps = getCSVProps(stream, rb);
			Vector headers = (Vector)csvProps.get("header");
			ArrayList<Vector> valueRows =(ArrayList<Vector>)csvProps.get("valueRows");
			String tableName = DropAndCreateTable(headers);
			
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String dirName = System.getProperty("server.home") + File.separator + "temp" + File.separator;
			// For example, this gives <server.home>/temp/ADSMCustomCSVData.txt, so the temp file
			// is always named after the table.
			String fileName = dirName + tableName + ".txt";
			PrintWriter writer = getWriter(fileName);
			// Starting at 0 gives the first data row UNIQUE_ID 0, the second 1, and so on.
			AtomicInteger uniqIditr = new AtomicInteger(0);
			updateCSVDatasToTable(valueRows, uniqIditr, writer, queryGenerator);
			// The PrintWriter has no autoflush, so it must be closed here before the file is
			// loaded.
			writer.close();
			// This order must match the field order that updateCSVDatasToTable writes: the id
			// first, then the values in header order; for example, headers [mail, cn] give
			// "UNIQUE_ID,mail,cn".
			String columnOrder = "UNIQUE_ID,"+String.join(",", headers);
			DBUtil.dumpToDatabase(tableName, fileName, queryGenerator, columnOrder);
			FileManager.deleteFile(fileName);
		} catch(Exception e) {
			System.out.println(e.getMessage());
			closeConnections();
			System.exit(1);
		} finally {
			closeConnections();
		}
		// This message and the exit run only after a successful import, because the catch exits
		// with a non-zero code.
		System.out.println("Successfully Imported");
		System.exit(0);
	}
	
	/**
	 * Drops any table with this fixed name and creates it again with a non-null BIGINT UNIQUE_ID
	 * primary key, which has the generator ADSMCustomCSVData.UNIQUE_ID, plus one nullable
	 * CHAR(250) column per header, each named as its header. Exceptions are printed and swallowed,
	 * so the name is returned even when creation failed.
	 */
	public static String DropAndCreateTable(Vector headers) {
		String tableName = "ADSMCustomCSVData";
		try {
			QueueUtil.checkAndDropTempTable(tableName);
			TableDefinition tableDef = new TableDefinition();
			tableDef.setTableName(tableName);
			JSONObject columnsObj = getColumnsPropertiesList(headers);
			Iterator keys = columnsObj.keys();
			while(keys.hasNext()) {
				String colDisplayFormat = (String) keys.next();
				JSONObject columnObj = columnsObj.getJSONObject(colDisplayFormat);
				String  dataType = columnObj.getString("DATA_TYPE");
			ColumnDefinition coldef = new ColumnDefinition();
			coldef.setColumnName(columnObj.getString("DB_COLUMN"));
			coldef.setDescription(colDisplayFormat);
			coldef.setDataType(dataType);
				// Only CHAR columns carry a LENGTH entry; the BIGINT id column has none.
				if(dataType.equalsIgnoreCase("CHAR")) {
					coldef.setMaxLength(columnObj.getInt("LENGTH"));
				}
			coldef.setNullable(columnObj.getBoolean("ISNULLABLE"));
			if(columnObj.getString("DB_COLUMN").equalsIgnoreCase("UNIQUE_ID")) {
				coldef.setUnique(true);
				UniqueValueGeneration generator = new UniqueValueGeneration();
				generator.setGeneratorName( tableName + ".UNIQUE_ID");
				coldef.setUniqueValueGeneration(generator);				
			}
			tableDef.addColumnDefinition(coldef);
			}
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName(tableName + "_PK");
			pkDef.addColumnName("UNIQUE_ID");
			pkDef.setTableName(tableName);
			tableDef.setPrimaryKey(pkDef);
			DynamicTableUtil.createDynamicTable(tableDef);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return tableName;
	}
	/**
	 * Writes one line per row: the escaped counter value, then each escaped field, joined by the
	 * generator's field delimiter. With the counter at 0 and row [jdoe, j@x], the line holds 0,
	 * jdoe and j@x, and the counter moves to 1, so afterwards it equals the number of rows
	 * written. An exception is printed and the remaining rows are skipped.
	 */
	public static void updateCSVDatasToTable(List<Vector> csvRowList, AtomicInteger uniqIditr, PrintWriter writer, QueryGenerator queryGenerator) {
		try{
			
			for(Vector csvRow:csvRowList) {
				String rowString = queryGenerator.getEscapedString(uniqIditr);				
				for(Object csvRowData:csvRow) {
					rowString = rowString +queryGenerator.getFieldDelimiter()+ queryGenerator.getEscapedString(String.valueOf(csvRowData));
				}
				uniqIditr.incrementAndGet();				
				writer.println(rowString);
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens the file to overwrite it, not append, using the encoding from
	 * QueueUtil.getFileEncoding.
	 */
	private static PrintWriter getWriter(String fileName) throws Exception {
		PrintWriter printWriter = null;
		OutputStreamWriter oStreamWriter = null;
		FileOutputStream fStream=null;
		try {
			fStream = new FileOutputStream(fileName, false);
			oStreamWriter = new OutputStreamWriter(fStream, QueueUtil.getFileEncoding());
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(fStream == null)
			{
				fStream.close();
				oStreamWriter.close();
			}
		}
		printWriter = new PrintWriter(oStreamWriter, false);
		return printWriter;
	}
	/**
	 * Builds a JSON object keyed by 1-based position strings: "1" is the non-null BIGINT
	 * UNIQUE_ID, and "2", "3" and so on are the headers in order, each a nullable CHAR of length
	 * 250. For example, headers [mail, cn] give keys 1 to 3.
	 */
	private static JSONObject getColumnsPropertiesList(Vector colunmNames) {
		JSONObject columnsObj = new JSONObject();
		JSONObject columnObj = new JSONObject();
		Integer index = 0;
		columnObj.put("DB_COLUMN", "UNIQUE_ID");
		columnObj.put("DATA_TYPE", "BIGINT");
		columnObj.put("ISNULLABLE", false);
		columnsObj.put(++index +"", columnObj);

		for(Object colunmName:colunmNames) {
			columnObj = new JSONObject();
			columnObj.put("DB_COLUMN", String.valueOf(colunmName));
			columnObj.put("DATA_TYPE", "CHAR");
			columnObj.put("LENGTH", 250);
			columnObj.put("ISNULLABLE", true);
			columnsObj.put(++index +"", columnObj);
		}
		return  columnsObj;
	}
	/**
	 * Reads the stream as UTF-8, taking the first line as the header row and every following line
	 * as a data row, until the reader throws EOFException. The header must include one of the
	 * names in FcBulkExecuteFormFlow.mgmtSearchCritLdapNames and must not include any attribute
	 * whose RELATIONAL_TYPE is non-zero. Each row must match the header size unless it is empty,
	 * and at least one row is required. Every failure is rethrown as a plain Exception that
	 * carries only the message.
	 */
	public static Properties getCSVProps(InputStream stream, AdventNetResourceBundle rb) throws Exception {
		Properties csvProps = new Properties();
		try {
			CSVReader csvReader = new CSVReader(stream,"UTF-8",rb);
			Vector headerVector = new Vector();
			Vector valuesVector = new Vector();
			ArrayList<Vector> list = new ArrayList<Vector>();
			try {
				headerVector = csvReader.getAllFieldsInLine();
			} catch (Exception headerVectorException) {
				// An EOF on the first line leaves the header empty, which leads to the empty-file
				// error below.
				if (!(headerVectorException instanceof EOFException)) {
					csvReader.close();
					throw new Exception("Error :" + headerVectorException.getMessage());
				} else {
					csvReader.close();
				}
			}
			if (headerVector.isEmpty()) {
				throw new Exception("Error :"+rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows"));
			} else {
				String[] headerVectorArray = new String[headerVector.size()];
				headerVector.toArray(headerVectorArray);
				ArrayList<Hashtable> attributeList=ReportAttributesUtil.getAttributeProps(headerVectorArray, "ATTRIB_LDAP_NAME", "User");
				boolean mandatoryHeaderAvailable = false;
				boolean isMultiValueAttributeAvailable = false;
				// Sets the flag if any single listed name is present; more than one match changes
				// nothing.
				for(int i=0;i<FcBulkExecuteFormFlow.mgmtSearchCritLdapNames.length;i++) {
					if(headerVector.contains(FcBulkExecuteFormFlow.mgmtSearchCritLdapNames[i])) {
						mandatoryHeaderAvailable = true;
					}
				}
				if(!mandatoryHeaderAvailable) {
					throw new Exception("Error : Please provide at least one attribute, from the ones below, in the CSV file header:sAMAccountName, name, employeeID, userPrincipalName, distinguishedName, objectGUID, mail, cn, displayName.");
				}
				for(Hashtable attribProp:attributeList) {
					if((Integer)attribProp.get("RELATIONAL_TYPE") !=0) {
						isMultiValueAttributeAvailable = true;
					}
				}
				if(isMultiValueAttributeAvailable) {
					throw new Exception("Error :"+rb.getString("admp.reports.csv.error.multi_val_attribs_notallowed"));
				}
				try {
					// reads rows until the reader signals the end of the file
					while (true) {
						valuesVector = csvReader.getAllFieldsInLine();
						// Empty rows skip the size check and are still added, so they become lines
						// that hold only the id.
						if((headerVector.size() != valuesVector.size())&& !(valuesVector.isEmpty() || valuesVector.toString().equals("[]"))) {
							csvReader.close();
							throw new Exception("Error :"+rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
						}
						list.add(valuesVector);
					}
				} catch (EOFException eofexception) {
					csvReader.close();
				} catch (IOException e) {
					throw new Exception(e.getMessage());
				} catch (Exception valuesVectorException) {
					if (!(valuesVectorException instanceof EOFException)) {
						csvReader.close();
						throw new Exception("Error :" + valuesVectorException.getMessage());
					} else {
						csvReader.close();
					}
				}
				if(list.isEmpty()) {
					throw new Exception("Error :" + rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
				} else {
					csvProps.put("header",headerVector);
					csvProps.put("valueRows",list);
				}			
				return csvProps;
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} 
	}
	/**
	 * A failure to stop the database is printed, not thrown, so main still reaches its exit call.
	 */
	public static void closeConnections() {	
		try {
			standAlonePersistence.stopDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
