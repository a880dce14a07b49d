/*
 * Restores a layout's tabs and containers to default rows read from XML data files under
 * server.home/conf. Per-table settings (data_file and uvh_columns) are read from
 * ADSLayoutResetConfig and cached in a static JSON object, keyed by table name. restoreLayout
 * reads the layout's tab IDs from the ADSLayoutLHS data and restores each tab's containers, found
 * through ADSTabVsContainer. It then restores the layout's RHS containers. For each table,
 * restoreData updates rows that match on container ID and the UVH columns, and adds the rest of
 * the file's rows for those containers. Database rows that do not appear in the file are left
 * unchanged.
 */
package com.calvodex.ads.fw.layout.customization;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WidgetsHandler extends com.calvodex.ads.fw.common.layout.customization.WidgetsHandler
{
	private static Logger out=Logger.getLogger("ADSLayoutLogger");
	/**
	 * Every name here needs an entry in ADSLayoutResetConfig. For a missing entry, optJSONObject
	 * returns null, and the exception that follows ends the restore loop at that table.
	 */
	private static List<String> containerTables= Arrays.asList("ADSLayoutContainers","ADSContainerVsDuration","ADSTabVsContainer","ADSContainerVsMenu",
			"ADSContainerVsType","ADSContainerVsComponent","ADSQuickLinks","ADSEmbedWidgetDetails","ADSLayoutRHSPromotion","ADSDashboardCustomization");

	/**
	 * The cache is filled on the first call of getRestoreLayoutConfig that finds rows. Once it is
	 * non-empty it is never reloaded.
	 */
	private static JSONObject layoutRestoreConfig=new JSONObject();

	public static void restoreLayout(Long layoutId)
	{
		out.log(Level.INFO, "restoreLayout called");
		JSONObject json=getRestoreLayoutConfig();
		ArrayList<Long> tabIds=getLayoutTabIds(layoutId,json);
		for(int i=0;i<tabIds.size();i++)
		{
			restoreLayoutTab(tabIds.get(i));
		}
		// RHS containers are restored after all tabs of the layout.
		restoreRHSContainers(layoutId);
	}

	public static void restoreLayoutTab(Long tabId)
	{
		out.log(Level.INFO, "restoreLayoutTab called");
		JSONObject json=getRestoreLayoutConfig();
		String xmlFile=json.optJSONObject("ADSTabVsContainer").optString("data_file");
		// The tab's container IDs come from the ADSTabVsContainer data file, not from the
		// database.
		ArrayList containerIds=getLayoutData(xmlFile,"ADSTabVsContainer","CONTAINER_ID","TAB_ID",tabId);
		restoreContainers(containerTables,containerIds,json);
	}

	public static void restoreRHSContainers(Long layoutId)
	{
		String tableName="ADSLayoutRHS";
		JSONObject json=getRestoreLayoutConfig();
		String xmlFile=json.optJSONObject(tableName).optString("data_file");
		ArrayList containerIds=getLayoutData(xmlFile,tableName,"CONTAINER_ID","LAYOUT_ID",layoutId);
		restoreContainers(containerTables,containerIds,json);
		// ADSLayoutRHS is not in containerTables, so it is restored separately with the same
		// container IDs, after the container tables.
		restoreContainers(Arrays.asList(tableName),containerIds,json);
	}

	public static void restoreContainers(List<String> tableList, ArrayList containerIds,JSONObject layoutConfigTables)
	{
		try
		{
			for(String tableName : tableList)
			{
				JSONObject tableConf=layoutConfigTables.optJSONObject(tableName);
				String xmlFile=tableConf.optString("data_file",null);
				// An empty uvh_columns value gives no UVH columns.
				String uvhConf=tableConf.optString("uvh_columns");
				// For example, "A,B" gives the two column names A and B, which are later used both
				// to match rows and to convert values.
				String[] uvhColumnNames=uvhConf.isEmpty()?new String[0]:uvhConf.split(",");
				restoreData(xmlFile,tableName,Arrays.asList(uvhColumnNames),"CONTAINER_ID",containerIds);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void restoreData(String xmlFile, String tableName, List<String> uvhColumns,String critCol, ArrayList critValueList)
	{
		try
		{
			JSONArray jsonArray=convertXml2Json(xmlFile, tableName,uvhColumns);
			Map defValues=getDefaultValues(tableName);
			// The whole table is loaded once, and each file row is matched against it in memory.
			DataObject existingObj=CommonUtil.getPersistence().get(tableName,(Criteria)null);
			DataObject newDOObj=CommonUtil.getPersistence().constructDataObject();

			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject json=jsonArray.getJSONObject(i);
				// optLong gives 0 when the column is missing or not numeric, so such rows match
				// only if 0 is among the criteria values.
				Long contId=json.optLong(critCol);
				if(critValueList.contains(contId))
				{
					Criteria idCriteria=new Criteria(Column.getColumn(tableName,critCol), contId, QueryConstants.EQUAL);
					for(String col : uvhColumns)
					{
						// A row matches on the criteria column plus each UVH column, using the
						// values already converted in getJSONArray.
						idCriteria=idCriteria.and(new Criteria(Column.getColumn(tableName, col), json.opt(col),QueryConstants.EQUAL));
					}
					Row existingRow=existingObj.getRow(tableName,idCriteria);
					if(existingRow != null)
					{
						existingRow=updateRow(json,existingRow,uvhColumns,defValues);
						existingObj.updateRow(existingRow);
					}
					else
					{
						Row r=new Row(tableName);
						r=addRow(json, r);
						newDOObj.addRow(r);
					}
				}
			}
			out.log(Level.INFO,"Update DO : "+existingObj);
			// The update is issued even when no row changed. New rows are added in a second step,
			// only if there are any.
			CommonUtil.getPersistence().update(existingObj);
			if(!newDOObj.isEmpty())
			{
				out.log(Level.INFO,"Add DO : "+newDOObj);
				CommonUtil.getPersistence().add(newDOObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Row addRow(JSONObject json, Row row)
	{
		// Only columns present in the JSON are set; the other columns of the new row are left as
		// the Row starts them.
		List<String> columns=row.getColumns();
		for(String col : columns)
		{
			if(json.has(col))
			{
				row.set(col,json.opt(col));
			}
		}
		return row;
	}

	/**
	 * For each column, a schema default wins over the file value. Other non-UVH columns take the
	 * file value, or null when the file lacks it, and UVH columns keep their database value. For
	 * example, a column whose default is 1 becomes 1 whatever the file holds.
	 */
	public static Row updateRow(JSONObject json,Row row,List uvhColumns,Map defValues)
	{
		List<String> columns=row.getColumns();
		for(String col : columns)
		{
			if(row.getTableName().equalsIgnoreCase("ADSLayoutContainers"))
			{
				if(defValues.containsKey(col))
				{
					row.set(col,defValues.get(col));
				}
				else
				{
					if(!uvhColumns.contains(col))
					{
						if(json.has(col))
						{
							row.set(col,json.opt(col));
						}
						else
						{
							row.set(col,null);
						}
					}
				}
			}
			else
			{
				if(defValues.containsKey(col))
				{
					row.set(col,defValues.get(col));
				}
				else
				{
					if(!uvhColumns.contains(col))
					{
						if(json.has(col))
						{
							row.set(col,json.opt(col));
						}
						else
						{
							row.set(col,null);
						}
					}
				}
			}
		}
		return row;
	}

	public static ArrayList getLayoutTabIds(Long layoutId,JSONObject layoutConfigTables)
	{
		String tableName="ADSLayoutLHS";
		String confFile=layoutConfigTables.optJSONObject(tableName).optString("data_file");
		return getLayoutData(confFile,tableName,"TAB_ID","LAYOUT_ID",layoutId);

	}

	public static ArrayList getLayoutData(String xmlFile,String tableName,String requiredCol,String criCol,Long criValue)
	{
		ArrayList ids=new ArrayList();
		try
		{
			// The file path is server.home/conf/xmlFile. Rows of tableName are filtered by criCol
			// equal to criValue, and their requiredCol values are collected in row order.
			DataObject obj=Xml2DoConverter.transform(System.getProperty("server.home")+File.separator+"conf"+File.separator+xmlFile);
			if(!obj.isEmpty()){
				Criteria cri=new Criteria(Column.getColumn(tableName,criCol),criValue,QueryConstants.EQUAL);
				Iterator itr=obj.getRows(tableName,cri);
				while(itr.hasNext())
				{
					Row row=(Row) itr.next();
					ids.add(row.get(requiredCol));
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ids;
	}

	public static JSONObject getRestoreLayoutConfig()
	{
		// When the reset-config table is empty or the read fails, the cache stays empty and the
		// next call queries the database again.
		if(layoutRestoreConfig.length()<=0)
		{
			try{
				DataObject obj=CommonUtil.getPersistence().get("ADSLayoutResetConfig",(Criteria)null);

				if(!obj.isEmpty())
				{
					Iterator it=obj.getRows("ADSLayoutResetConfig");
					while(it.hasNext())
					{
						JSONObject jsonRow=((Row)it.next()).getAsJSON();
						// Each row's JSON is stored under its table_name value; a later row with
						// the same name replaces an earlier one.
						layoutRestoreConfig.put(jsonRow.optString("table_name"),jsonRow);
					}
				}

			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}		
		return layoutRestoreConfig;
	}

	public static JSONArray convertXml2Json(String xmlFile,String tableName,List uvhColumns)
	{
		JSONArray jsonArray=new JSONArray();
		try{
			String confFile=xmlFile;
			// A missing file yields an empty array, so nothing is restored for that table.
			if(new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+confFile).exists())
			{
				XMLHandler xml=new XMLHandler(confFile);
				jsonArray=getJSONArray(xml,tableName,uvhColumns);
			}
			else
			{
				out.log(Level.INFO, "File {0} is not available. So skipping table {1} restore", new String[]{confFile, tableName});
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return jsonArray;
	}

	public static JSONArray getJSONArray(XMLHandler xml, String tagName,List uvhColumns)
	{
		JSONArray jsonArray=new JSONArray();
		try {

			Element rootElement=xml.getRootElement();
			if (rootElement != null) 
			{
				NodeList nlist = rootElement.getElementsByTagName(tagName);
				for (int j = 0; j < nlist.getLength(); j++) {
					JSONObject json=new JSONObject();
					Node nl = nlist.item(j);
					// Each attribute of the element becomes a JSON key, with the string value from
					// the XML.
					NamedNodeMap attrMap = ((Element) nl).getAttributes();
					for (int i = 0; i < attrMap.getLength(); i++) {
						Node attr = attrMap.item(i);
						String colName=attr.getNodeName();
						Object colValue = attr.getNodeValue();
						if(uvhColumns != null && uvhColumns.contains(colName))
						{
							// A UVH attribute takes the DBUtil.getUVHValues result when it is
							// non-null; otherwise the raw string stays.
							Object uvhValue=DBUtil.getUVHValues((String)colValue,null);
							colValue=(uvhValue != null)?uvhValue:colValue;
						}
						json.put(colName,colValue);
					}
					jsonArray.put(json);
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonArray;
	}

	public static Map getDefaultValues(String tableName)
	{
		Map defValues=new HashMap();
		try
		{
			TableDefinition tabDef=SchemaBrowserUtil.getTableDefinition(tableName);
			List<String> colList=tabDef.getColumnNames();
			for(String colName:colList)
			{
				ColumnDefinition colDef=tabDef.getColumnDefinitionByName(colName);
				// Only non-null schema defaults are recorded. updateRow lets them override the
				// file values.
				Object val=colDef.getDefaultValue();
				if(val != null)
				{
					defValues.put(colName,val);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return defValues;
	}
}
