package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class HDTReportListener
{
	/**
	 * rb is never assigned in this class; it must be set before any method that calls getString
	 * runs.
	 */
	AdventNetResourceBundle rb = null;
	/**
	 * Method to populate report details for particular role for a selected HDT.
	 */
	private void getMgmtChildSelectedIds(Long adMgmtId , String adMgmtName , ArrayList actionIdsList , Hashtable actionIdVsName ,ArrayList dataList , Hashtable detailsHash ) 
	{
		try
		{
			ArrayList<Long>childIds = getChildIds (adMgmtId);   // for level2
			for(int i=0;i<childIds.size(); i++)
			{
				Long childId = (Long)childIds.get(i);
				if(actionIdsList.contains( childId))
				{
					ArrayList<Long> firstLevelChildIds = getChildIds ( childId);   // for level3
					for(int j=0; j<firstLevelChildIds.size();j++)
					{
						Long firstLevelId = firstLevelChildIds.get( j);
						if(actionIdsList.contains( firstLevelId))
						{
							// These create and O365 distribution group actions get one combined
							// row: their single and bulk sub-actions are listed together in
							// field2, and the other sub-actions are grouped by category into
							// field3.
							if(firstLevelId.equals( DelegationUtil.CREATE_USER_ACTION_ID) || firstLevelId.equals( DelegationUtil.CREATE_CONTACT_ACTION_ID) || firstLevelId.equals( DelegationUtil.CREATE_GROUP_ACTION_ID)  || firstLevelId.equals( DelegationUtil.CREATE_OU_ACTION_ID) || firstLevelId.equals( DelegationUtil.CREATE_SHARED_MAILBOX_ACTION_ID)|| firstLevelId.equals(DelegationUtil.MODIFY_O365_DISTRIBUTION_GROUP_ACTION_ID) )
							{
								// detailsHash is expected to hold a list for every selected first
								// level id; a missing entry throws here and is swallowed by the
								// catch below, ending the whole walk early.
								ArrayList<Long> secondLevelChildIds = (ArrayList)detailsHash.get( firstLevelId);   // for level4
								String firstLevelChild = "";
								String secondLevelChild = "";
								Hashtable<Long,ArrayList<Long>> categoryVsAttributes = new Hashtable<Long,ArrayList<Long>>();
								for(int k=0; k<secondLevelChildIds.size();k++)
								{
									Long secondLevelId = secondLevelChildIds.get( k);
									// Ids in this list are the single, bulk and similar
									// sub-actions; they are named in field2. Any other second
									// level id is treated as a category whose own children from
									// detailsHash become its attributes.
									if(!secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_USER_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_USER_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_CONTACT_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_CONTACT_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_GROUP_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_GROUP_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_OU_ACTION_ID)&& !secondLevelId.equals( DelegationUtil.CREATE_BULK_OU_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINGLE_SHARED_MAILBOX_ACTION_ID) && !secondLevelId.equals( DelegationUtil.MODIFY_SHARED_MAILBOX_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_COMPUTER_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_COMPUTER_ACTION_ID) && !secondLevelId.equals(DelegationUtil.MODIFY_SINGLE_O365_DISTRIBUTION_GROUP_ACTION_ID))
									{	
										ArrayList<Long> thirdLevelChildIds = (ArrayList)detailsHash.get( secondLevelId);
										if( thirdLevelChildIds !=null)
										{
											for(int l=0; l<thirdLevelChildIds.size(); l++)
											{
												Long thirdLevelId = thirdLevelChildIds.get( l);
												// The first attribute seen for a category creates
												// its list; later ones append to it, so attribute
												// order follows detailsHash order.
												if(categoryVsAttributes.get( secondLevelId)==null)
												{
													ArrayList<Long> actionIds = new ArrayList<Long>();
													actionIds.add( thirdLevelId);
													categoryVsAttributes.put( secondLevelId , actionIds);
												}
												else
												{
													ArrayList<Long> actionIds=categoryVsAttributes.get( secondLevelId);
													actionIds.add( thirdLevelId);
												}
											}
										}
									}
									else
									{
										// A separator is added before any name after the first,
										// but an id with no name still adds the separator, which
										// can leave a trailing " , ".
										if(!firstLevelChild.equals( ""))
											firstLevelChild = firstLevelChild + " , ";
										if(actionIdVsName.get( secondLevelId)!=null)
											firstLevelChild = firstLevelChild + rb.getString((String)actionIdVsName.get( secondLevelId));
										else
											firstLevelChild = firstLevelChild + "";
									}
								}
								// Hashtable key order is not insertion order, so the category
								// blocks in field3 can appear in any order. Blocks are separated
								// by an HTML line break and each category name is underlined.
								Enumeration keys = categoryVsAttributes.keys();
								while(keys.hasMoreElements())
								{
									Long key = (Long)keys.nextElement();
									if(!secondLevelChild.equals( ""))
										secondLevelChild = secondLevelChild + "<BR/>";
									// Both Office 365 category ids share one fixed label instead
									// of a looked-up action name.
									if( key.equals( DelegationUtil.OFFICE_365_ID) || key.equals( DelegationUtil.SHARED_MAILBOX_OFFICE_365_ID))
									{
										
										secondLevelChild = secondLevelChild + "<U>"+rb.getString("admp.mgmt.fc_layout.common.text_o365")+"</U> : ";	
									}
									else
									{
										if(actionIdVsName.get( key)!=null)
											secondLevelChild = secondLevelChild + "<U>"+rb.getString((String)actionIdVsName.get( key)) + "</U> : ";
										else
											secondLevelChild = secondLevelChild + "";
									}
									
									ArrayList<Long> list = categoryVsAttributes.get( key);
									String ids="";
									Iterator ite = list.iterator();
									while(ite.hasNext())
									{
										Long allIds = (Long)ite.next();
										if(!ids.equals( ""))
										{
											ids = ids + " , ";
										}
										if(actionIdVsName.get( allIds)!=null)
											ids = ids + rb.getString((String)actionIdVsName.get( allIds));
										else
											ids = ids + "";
										
									}
									secondLevelChild = secondLevelChild + ids;
								}
								String action = "";
								// Only the first row added to dataList carries the management name
								// in field1; every later row leaves it empty, so the name appears
								// once at the top of the group.
								if(dataList.size() == 0)
								{
									// For this management name the label is prefixed with "O365 ",
									// giving for example "O365 <resolved name>".
									if(adMgmtName.equals("admp.mgmt.fileserver.perm_mgmt.mgmt_name"))
									{
										action = "O"+"365 " + rb.getString(adMgmtName);
									}
									else
									{
										action = rb.getString(adMgmtName);
									}
								}
								addToDetailsList(dataList , action , firstLevelChild , secondLevelChild);
							}
							else
							{
								// Any other first level action gives one row per second level id:
								// its name in field2 and its third level children, comma-joined,
								// in field3.
								ArrayList<Long> secondLevelChildIds = (ArrayList)detailsHash.get( firstLevelId);
								String firstLevelChild = "";
								// one row per second level action, listing its third level actions
								for(int k=0; k<secondLevelChildIds.size();k++)
								{
									// This table is never read.
									Hashtable<String,String> domainVsDetails = new Hashtable<String,String>();
									String secondLevelChild = "";
									Long secondLevelId = secondLevelChildIds.get( k);
									if(actionIdVsName.get( secondLevelId)!=null)
										firstLevelChild = rb.getString((String)actionIdVsName.get( secondLevelId));
									else
										firstLevelChild = "";
									if(detailsHash.get( secondLevelId)!=null)
									{
										ArrayList<Long> thirdLevelChildIds = (ArrayList)detailsHash.get( secondLevelId);
										for(int l=0; l<thirdLevelChildIds.size(); l++)
										{
											Long thirdLevelId = thirdLevelChildIds.get( l);
											if(!secondLevelChild.equals( ""))
												secondLevelChild = secondLevelChild + " , ";
											if(actionIdVsName.get( thirdLevelId)!=null)
												secondLevelChild = secondLevelChild + rb.getString((String)actionIdVsName.get( thirdLevelId));
											else
												secondLevelChild = secondLevelChild + "";
										}
									}
									String action = "";
									if(dataList.size() == 0)
									{
										if(adMgmtName.equals("admp.mgmt.fileserver.perm_mgmt.mgmt_name"))
										{
											action = "O365 " + rb.getString(adMgmtName);
										}
										else
										{
											action = rb.getString(adMgmtName);
										}
									}
									addToDetailsList(dataList , action , firstLevelChild , secondLevelChild);
								}
							}
						}
						else 
						{
							// A deny action that is not in actionIdsList is still reported when it
							// appears under its parent's details list, with "-" as its values.
							if( firstLevelId.equals( DelegationUtil.DENY_BULK_MODIFY_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_USER_CSV_ACTION_ID)  || firstLevelId.equals(DelegationUtil.DENY_BULK_COMP_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_CONTACT_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_GROUP_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_OU_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_MODIFY_GROUP_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_COMPUTER_ACTION_ID))
							{
								// The list for childId must exist in detailsHash; a null list
								// throws and the catch below ends processing.
								ArrayList<Long> list = (ArrayList)detailsHash.get( childId);
								if(list.contains( firstLevelId))
								{
									String action = "";
									if(dataList.size() == 0)
									{
										action = rb.getString(adMgmtName);
									}
									if(actionIdVsName.get( firstLevelId) != null)
										addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( firstLevelId)) , "-");
									else
										addToDetailsList(dataList , action , "" , "-");
								}
							}
						}
						
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is only printed, so dataList keeps whatever rows were added before the
			// failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to populate report details for particular report selected and domain for a selected HDT.
	 */
	private void getReportChildSelectedIds(Long adReportId , String adReportsName , ArrayList actionIdsList , Hashtable actionIdVsName ,ArrayList dataList , Hashtable detailsHash)
	{
		try
		{
			// Report id 100002 is not walked through getChildIds; its children come straight from
			// detailsHash, and a missing entry just yields no rows instead of failing.
			if( adReportId.longValue() == 100002L )
			{
				ArrayList<Long> childIds = (ArrayList)detailsHash.get( adReportId);
				for(int j=0; childIds!=null && j<childIds.size();j++)
				{
					Long childId = childIds.get( j);
					String action ="";
					if(dataList.size() == 0)
					{
						action = rb.getString(adReportsName);
					}
					if( actionIdVsName.get( childId)!=null)
					{
						addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( childId)) , "");
					}
					else
					{
						addToDetailsList(dataList , action , "" , "");
					}
				}
			}
			else
			{
			
				ArrayList<Long>childIds = getChildIds (adReportId);   // for level2
				for(int i=0;i<childIds.size(); i++)
				{
					Long childId = (Long)childIds.get(i);
					if(actionIdsList.contains( childId))
					{
						ArrayList<Long> childIdsLevel1 = (ArrayList)detailsHash.get( childId);
						// This table is never read.
						Hashtable<String,String> domainVsDetails = new Hashtable<String,String>();
						String values="";
						// detailsHash must hold a list for every selected child; values are
						// comma-joined, with an empty slot for an id that has no name.
						for(int j=0;j<childIdsLevel1.size();j++)
						{
							Long level1Id = childIdsLevel1.get(j);
							if(j != 0)
								values = values + " , ";
							String val = "";
							if(actionIdVsName.get( level1Id) != null)
							{
								val = rb.getString((String)actionIdVsName.get( level1Id));
							}
							values = values + val;
							
						}
						String action = "";
						if(dataList.size() == 0)
						{
							action = rb.getString(adReportsName);
						}
						if( actionIdVsName.get( childId)!=null)
						{
							addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( childId)) , values);
						}
						else
						{
							addToDetailsList(dataList , action , "" , values);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to populate report details for particular O365 report and Domain for a selected HDT.
	 */
	private void getO365ReportChildSelectedIds(Long o365ReportId , String o365ReportName , ArrayList actionIdsList , Hashtable actionIdVsName ,ArrayList dataList , Hashtable detailsHash)
	{
		// Unlike the other walks this method has no try block, so a missing detailsHash entry
		// propagates to the caller.
		ArrayList<Long>childIds = getChildIds (o365ReportId);   // for level2
		for(int i=0;i<childIds.size(); i++)
		{
			Long childId = (Long)childIds.get(i);
			if(actionIdsList.contains( childId))
			{
				ArrayList<Long> firstLevelChildIds = getChildIds ( childId);   // for level3
				for(int j=0; j<firstLevelChildIds.size();j++)
				{
					Long firstLevelId = firstLevelChildIds.get( j);
					if(actionIdsList.contains( firstLevelId))
					{
						ArrayList<Long> childIdsLevel1 = (ArrayList)detailsHash.get( firstLevelId);
						String values="";
						for(int k=0;k<childIdsLevel1.size();k++)
						{
							Long level1Id = childIdsLevel1.get(k);
							if(k != 0)
								values = values + " , ";
							String val = "";
							if(actionIdVsName.get( level1Id) != null)
							{
								val = rb.getString((String)actionIdVsName.get( level1Id));
							}
							values = values + val;
							
						}
						String action = "";
						if(dataList.size() == 0)
						{
							// O365 report labels always get the "O365 " prefix, and only on the
							// first row of dataList.
							action = "O"+"365 " + rb.getString(o365ReportName);
						}
						if( actionIdVsName.get( firstLevelId)!=null)
						{
							addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( firstLevelId)) , values);
						}
						else
						{
							addToDetailsList(dataList , action , "" , values);
						}
					}
				}
			}
		}
	}
	
	/**
	 * returns all the ids that are available in the ADMPActionDetails table against the specified parentId
	 */
	private ArrayList<Long> getChildIds (Long actionId) 
	{
		ArrayList<Long> childIdList = new ArrayList<Long>();
		try
		{
			// The operator code 0 is passed straight to Criteria; the query takes every row of
			// ADMPActionDetails whose PARENT_ID is actionId.
			Criteria crit = new Criteria (Column.getColumn("ADMPActionDetails" , "PARENT_ID") , actionId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADMPActionDetails" , crit);
			if (!dataObj.isEmpty()) 
			{
				Iterator ite = dataObj.getRows ("ADMPActionDetails");
				while (ite.hasNext()) 
				{
					Row row = (Row)ite.next();
					Long childId = (Long) row.get("ACTION_ID");
					childIdList.add (childId);
				}
			}
		}
		catch(Exception e)
		{
			// A failed lookup is printed and the list gathered so far is returned, so callers see
			// fewer or no children instead of an error.
			e.printStackTrace();
		}
		return childIdList;
	}
	
	/**
	 * Method populate HDT details for roles
	 */
	private Hashtable setDetailsForRoles(ArrayList reportList , ArrayList visibleColumnList , ArrayList resultList , ArrayList sheetNames , ArrayList<Long> roleIds)
	{
		Hashtable roleVsDetails = new Hashtable();
		for (int i = 0; i < reportList.size(); i++) 
		{
			HashMap hash = (HashMap) reportList.get(i);
			// roleIds, sheetNames and resultList are all appended once per report entry, so the
			// three lists stay aligned by index.
			roleIds.add( (Long)hash.get("ADMP_ROLE_ID"));
			roleVsDetails.put( (Long)hash.get("ADMP_ROLE_ID"), hash);
			sheetNames.add(rb.getString((String)hash.get("ADMP_ROLE_NAME")));
			ArrayList list = (ArrayList)hash.get("ADMP_ROLE_USERS");
			String users="";
			for(int j=0;j<list.size();j++)
			{
				// Each user name is escaped before it is joined. The joined string then replaces
				// the original list in the caller's map under the same key.
				users = users + ClientUtil.htmlEscape(rb.getString((String)list.get(j)));
				if(j < list.size() -1) 
					users = users + " , ";
			}
			if(users.equals("")) 
				users="-";
			hash.put("ADMP_ROLE_USERS" , users);
			Hashtable detailsHash = new Hashtable();
			for (int j = 0; j < visibleColumnList.size(); j++) 
			{
				HashMap columnMap = (HashMap) visibleColumnList.get(j);
				String key = (String) columnMap.get("COL_NAME");
				String value = (String) hash.get(key);
				// A missing or empty value becomes " -", which is then passed to getString like
				// any other value.
				if (value == null || value.equals("")) 
				{
					value = " -";
				}
				if(key.equals("ADMP_ROLE_DESCRIPTION"))
				{
					// Only the role description is HTML-encoded; other columns are resolved
					// without encoding.
					detailsHash.put(key, ADMPEncoder.encodeHTML(rb.getString(value)));
				}
				else
				{
					detailsHash.put(key, rb.getString(value));
				}
			}
			resultList.add(detailsHash);
		}
		return roleVsDetails;
	}
	
	 
	/**
	 * Builds one export row per login id, in the order of loginIds. Every login id must be present
	 * in reportList, and each entry must have a role list, or a NullPointerException is thrown.
	 */
	public void setDetailsListForExport( Hashtable reportList, ArrayList resultList , ArrayList sheetNames , ArrayList visibleColumnList , ArrayList<String> loginIds )
	{
		
		Iterator ite = loginIds.iterator();
		while(ite.hasNext())
		{
			String loginId = (String)ite.next();
			String roleListString = "";
			Hashtable hash = (Hashtable) reportList.get( loginId);
			ArrayList roleList = (ArrayList) hash.get("ADMP_ROLE_NAME");
			for(int j=0;j<roleList.size(); j++)
			{
				Hashtable detailsHash = (Hashtable)roleList.get( j);
				String value = (String)detailsHash.get( "ADMP_ROLE_NAME");
				roleListString = roleListString + rb.getString(value);
				if(j != roleList.size()-1)
					roleListString = roleListString + ",";
			}
			// A login with no roles shows "-" in the role column.
			if(roleListString.length() == 0)
			{
				roleListString = "-";
			}
			Hashtable detailsHash = new Hashtable();
			for (int j = 0; j < visibleColumnList.size(); j++) 
			{
				HashMap visibleColumn = (HashMap) visibleColumnList.get(j);
				String key = (String) visibleColumn.get("COL_NAME");
				if (hash.get(key) != null) 
				{
					if (key.equalsIgnoreCase("ADMP_ROLE_NAME"))
					{
						detailsHash.put(key, roleListString);
					} 
					else if (key.equalsIgnoreCase("STATUS")) 
					{
						 // Any status other than DEACTIVATED or FORCEDOUT, matched ignoring case,
						 // is shown as enabled.
						 String status = (String) hash.get(key);
						    if (status.equalsIgnoreCase("DEACTIVATED")) 
						    	status = rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled");
						    else if (status.equalsIgnoreCase("FORCEDOUT")) 
						    	status = rb.getString("admp.deleg.hdt_deleg.hdd_reports.forced_out");
						    else                     
						    	status = rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled");
						    detailsHash.put(key, status);
					} 
					else if (key.equalsIgnoreCase("DESCRIPTION"))	
					{
						detailsHash.put(key, ClientUtil.htmlEscape(rb.getString((String) hash.get(key))));
					}
					else 
						detailsHash.put(key, rb.getString((String) hash.get(key)));
					// Forced-out users still get a row in resultList but no sheet name, so
					// sheetNames can be shorter than resultList.
					if (key.equalsIgnoreCase("FULL_NAME")) 
					{
						  if(!((String)hash.get("STATUS")).equalsIgnoreCase("FORCEDOUT"))
						    {
							  sheetNames.add(ClientUtil.htmlEscape(rb.getString((String) hash.get(key))));
						    }
						
					} 
				}
			}
			resultList.add(detailsHash);
		}
	}
	
	/**
	 * Method to initialise column list for Role details
	 */
	private void setColumnListForRoleDetails(ArrayList<HashMap> visibleColumns)
	{
		// The keys field1 to field3 must match the ones addToDetailsList writes, or the row values
		// will not line up with the columns.
		String col_name [] = {"field1" , "field2" , "field3"};
		String column_name [] = {"admp.deleg.hdt_deleg.hdt_roles_export.level" , "admp.deleg.hdt_deleg.hdt_roles_export.action_name", "admp.deleg.hdt_deleg.hdt_roles_export.values"};
		for(int i=0; i< col_name.length; i++)
		{
			HashMap columnMap = new HashMap();
			columnMap.put("COL_NAME" , col_name[i]);
			columnMap.put("COLUMN_NAME" , column_name[i]);
			visibleColumns.add( columnMap);
		}
	}
	
	/**
	 * Method to initialize column list for HDT details.
	 */
	private void setColumnListForHDTDetails(ArrayList<HashMap> visibleColumns)
	{
		String col_name [] = {"field1" , "field2" , "field3"};
		String column_name [] = {"admp.deleg.hdt_deleg.hdt_export.domain_name" , "admp.deleg.hdt_deleg.hdt_export.action_name", "admp.deleg.hdt_deleg.hdt_export.values"};
		for(int i=0; i< col_name.length; i++)
		{
			HashMap columnMap = new HashMap();
			columnMap.put("COL_NAME" , col_name[i]);
			columnMap.put("COLUMN_NAME" , column_name[i]);
			visibleColumns.add( columnMap);
		}
	}
	
	/**
	 * Method to add the HDT's details 
	 */
	private void addToDetailsList(ArrayList detailsList , String domainName , String actionName , String values)
	{
		// Every detail row has exactly these three keys; Hashtable rejects null, so none of the
		// arguments may be null.
		Hashtable row = new Hashtable();
		row.put("field1" , domainName);
		row.put("field2" , actionName);
		row.put("field3" , values);
		detailsList.add( row);
	}
	
	/**
	 * Removes every '/' from the given file name
	 */
	private static String getFormattedFileName(String reportFileName){
        if(reportFileName != null){
            String reportFileName1 = reportFileName;
            Vector vector = new Vector();
            String strTemp = new String();
            // Splits on '/' and joins the pieces back with nothing between them; for example
            // "a/b/c.pdf" becomes "abc.pdf". A null name is returned as null.
            for(int i = 0; i < reportFileName1.length(); i++){
                char c = '/';
                if(reportFileName1.charAt(i) == c){
                    vector.add(strTemp);
                    strTemp = new String();
                } else{
                    strTemp = strTemp + reportFileName1.charAt(i);
                }
            }
            vector.add(strTemp);
            String newreportFileName = "";
            for(int j = 0; j < vector.size(); j++){
                String name = (String)vector.elementAt(j);
                newreportFileName = newreportFileName + name;
            }
            reportFileName = newreportFileName;
        }
        return reportFileName;
    }
	
	/**
	 * Initialise list for role columns
	 */
	public void initColumnList(ArrayList visibleColumnList)
	{
		String[] col_names = { "ADMP_ROLE_NAME","ADMP_ROLE_DESCRIPTION","ADMP_ROLE_USERS" };
		String[] column_names = {"admp.deleg.hdt_deleg.hdt_roles_export.role_name","admp.deleg.hdt_deleg.hdt_roles_export.role_description","admp.deleg.hdt_deleg.hdt_roles_export.technicians"};

		for (int i = 0; i < col_names.length; i++) 
		{
			HashMap columnMap = new HashMap();
			// Unlike the other column lists, COL_NAME here is also passed through getString.
			columnMap.put("COL_NAME", rb.getString(col_names[i]));
			columnMap.put("COLUMN_NAME", rb.getString(column_names[i]));
			visibleColumnList.add(columnMap);
		}
	}

}
