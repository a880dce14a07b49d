package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.util.FiltersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is used to process the report filters.It processes both the INCLUDE and the EXCLUDE filters on the cvc 
 * This is different from the rest of the filter processing in that some of the final filtering may happen here .
 * The final INCLUDe filters can be processed here as it sets some of the bits in the criteria flag as well as filters of the records for
 * the attribute views 
 */


public class ReportFilterHandler 
{

	/**
	 * This method is used to process both the EXCLUDE and INCLUDE filters on the cvc 
	 * 
	 * @param cvcDO
	 * @param objId
	 * @param attributeValues
	 * @return
	 * @throws Exception
	 */

	public static Long processFilters(DataObject cvcDO,Integer objId,Hashtable attributeValues)throws Exception{
		// Exclude filters run first and throw if any one matches, so the show-only flag is
		// computed only for objects that no exclude filter rejects.
		processExcludeFilters(cvcDO,objId,attributeValues);
		return processShowOnlyFilters(cvcDO,objId,attributeValues); 
	}

	
	/**
	 * This method is used to process the EXCLUDE filters on a partiuclar set of attribute data mostly related to a particular object
	 * And it throws an exception in case an EXCLUDE filter matches the attribute data 
	 * 
	 * @param cvcDO
	 * @param objectId
	 * @param attributeValues
	 * @return
	 * @throws Exception
	 */


	private static boolean processExcludeFilters(DataObject cvcDO,Integer objectId,Hashtable attributeValues)throws Exception{

		//get all filters related to the object  and of group type Exclude 
		Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData","OBJECT_ID"),objectId,0);
		crit=crit.and(new Criteria(Column.getColumn("CVCFilterConfigData","GROUP_TYPE"),"EXCLUDE",0));
		Iterator rows = cvcDO.getRows("CVCFilterConfigData",crit);
		//now for each filter check if it matches any of the records
		while(rows.hasNext()){

			Row r = (Row)rows.next();
			Long filterId =  (Long)r.get("FILTER_ID");
			Long filterConfigId=(Long)r.get("FILTER_CONFIG_DATA_ID");
			FilterImpl filterObj = FilterHandler.getInstance().getFilter(filterId);

			//if the filter implementation matches any of the records one of the records in the ruturn data then this object needs to be filtered out 
			if(filterObj!=null && filterObj.matchFilter(getInputParams(cvcDO,filterConfigId),attributeValues)){
				// Signals exclusion by exception rather than by return value. The caller must
				// catch it to drop the object.
				throw new Exception("Exclude filter matches for this object");
			}

		}

		return true;
	}


	/**
	 * This method is used to process all the INCLUDE filters for a particular object and then sends back the criteria flag in which the appropriate bits are set for this particular set of 
	 * attribute data .These bits are not set for the filters which do not match
	 * 
	 * @param cvcDO
	 * @param objectId
	 * @param attributeValues
	 * @return
	 * @throws Exception
	 */

	private static Long processShowOnlyFilters(DataObject cvcDO,Integer objectId,Hashtable attributeValues)throws Exception{

		//get all filters related to the object  and of group type Include
		Long criteriaFlag=0l;
		Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData","OBJECT_ID"),objectId,0);
		crit=crit.and(new Criteria(Column.getColumn("CVCFilterConfigData","GROUP_TYPE"),"INCLUDE",0));
		Iterator rows = cvcDO.getRows("CVCFilterConfigData",crit);
		ArrayList matchedFilters=new ArrayList();
		//now for each filter check if it matches any of the records
		while(rows.hasNext()){

			Row r = (Row)rows.next();
			Long filterId =  (Long)r.get("FILTER_ID");
			Long filterConfigId=(Long)r.get("FILTER_CONFIG_DATA_ID");
			FilterImpl filterObj = FilterHandler.getInstance().getFilter(filterId);
			//if the filter implementation matches the attribute data then the filter is recorded as matched 
			if(filterObj!=null && filterObj.matchFilter(getInputParams(cvcDO,filterConfigId),attributeValues)){
				matchedFilters.add(filterId);
			}

		}
		// The flag stays 0 when no include filter matches. getCriteriaFlag turns the matched
		// filter ids into set bits.
		if(matchedFilters.size()!=0)
			criteriaFlag|=FiltersUtil.getCriteriaFlag(matchedFilters);

		return criteriaFlag;
	}



	private static HashMap getInputParams(DataObject cvcDO,Long filterId){
		HashMap map = new HashMap();
		try{
			// The parameter is a FILTER_CONFIG_DATA_ID, not a filter id. Errors are printed and
			// yield an empty or partial map.
			Iterator it = cvcDO.getRows("CVCFilterConfigInputData",new Criteria(Column.getColumn("CVCFilterConfigInputData","FILTER_CONFIG_DATA_ID"),filterId,0));
			while(it.hasNext()){
				Row filterInputRow = (Row) it.next();
				map.put(filterInputRow.get("PROP_NAME"), filterInputRow.get("PROP_VALUE"));


			}
		}
		catch(Exception e){e.printStackTrace();}

		return map;
	}



	/**
	 * This method is used to filter out data for the attribute views for the filters which are set for show only
	 * The filteirng is done for all the objects in one call itself 
	 * 
	 * @param cvcDO
	 * @param resultData
	 * @param showOnlyFilters
	 * @param nestedResultData
	 * @throws Exception
	 */

	
	public static void processFilters(DataObject cvcDO,Hashtable resultData,Hashtable showOnlyFilters,Hashtable nestedResultData)throws Exception{
		try{
			ArrayList objectIds = CVCDataUtil.getObjectIds(cvcDO);//get all objectids
			Set<String> guidList = resultData.keySet();
			Hashtable objIdVsGuidList = new Hashtable();
			//create one with all the record guids for the particular objectId
			for(String guid : guidList){
				Hashtable resultProps = (Hashtable)resultData.get(guid);
				Integer dbObjId = (Integer)resultProps.get("OBJECT_ID");
				ArrayList guids = (ArrayList)objIdVsGuidList.get(dbObjId);
				if(guids==null){
					guids=new ArrayList();
					objIdVsGuidList.put(dbObjId, guids);
				}
				guids.add(guid);

			}

			//for each object
			for(int i=0;i<objectIds.size();i++){
				Integer dbObjId = (Integer)objectIds.get(i);
				ArrayList guids = (ArrayList)objIdVsGuidList.get(dbObjId);
				Iterator rows = cvcDO.getRows("CVCFilterConfigData");
				//for each filters related to that object
				while(rows.hasNext()){
					Row r = (Row)rows.next();
					Integer objID = (Integer)r.get("OBJECT_ID");
					if(!dbObjId.equals(objID))continue;

					Long filterId =  (Long)r.get("FILTER_ID");
					String group = (String)r.get("GROUP_TYPE");
					boolean hasShowOnlyFilter=false;
					if(group.equalsIgnoreCase("INCLUDE")){
						hasShowOnlyFilter=true;
					}
					Long filterConfigId=(Long)r.get("FILTER_CONFIG_DATA_ID");
					FilterImpl filterObj = FilterHandler.getInstance().getFilter(filterId);

					if(filterObj!=null){
						ArrayList matchedGuidList = filterObj.filter(getInputParams(cvcDO,filterConfigId),guids,dbObjId);
						//now for each of the guids matched by the filter set the flag that it has matched this particular filter 
						for(String matchedGuid : (ArrayList<String>)matchedGuidList){
							Hashtable resultProps = (Hashtable)resultData.get(matchedGuid);
							if(resultProps==null)continue;

							ArrayList matchedFilters = (ArrayList)resultProps.get("MATCHED_FILTERS");
							if(matchedFilters==null){
								matchedFilters=new ArrayList();
								resultProps.put("MATCHED_FILTERS",matchedFilters );
							}
							// Reset for every filter that matches, so an exclude match after an
							// include match leaves FALSE. The entry is then removed anyway.
							resultProps.put("MEETS_LOGICAL_FILTER", "FALSE");
							if(hasShowOnlyFilter){
								matchedFilters.add(filterId);
								resultProps.put("MEETS_LOGICAL_FILTER", "TRUE");
							}
							else{
								//an exclude filter matched this guid so it is removed from the resultData itself
								resultData.remove(matchedGuid);
								nestedResultData.remove(matchedGuid);
							}
						}

					}
				}

			}

			ArrayList<String> unmatchedList=new ArrayList<String>();
			// The key set is re-read because exclude filters have removed entries since the first
			// pass.
			guidList = resultData.keySet();
			//for each of the guids 
			for(String guid : guidList){
				Hashtable resultProps = (Hashtable)resultData.get(guid);
				Integer dbObjId = (Integer)resultProps.get("OBJECT_ID");
				String meetsOtherFiter = (String)resultProps.get("MEETS_CVC_FILTER");
				ArrayList matchedFilters = (ArrayList)resultProps.get("MATCHED_FILTERS");
				if(matchedFilters==null){
					matchedFilters=new ArrayList();
					resultProps.put("MATCHED_FILTERS",matchedFilters );
				}
				if(resultProps.get("MEETS_LOGICAL_FILTER")==null){
					resultProps.put("MEETS_LOGICAL_FILTER", "FALSE");
				}
				Long criteriaFlag=0l;
				if(matchedFilters!=null && matchedFilters.size()!=0)
					criteriaFlag=FiltersUtil.getCriteriaFlag(matchedFilters);

				boolean hasShowOnlyFilter=false;
				if(showOnlyFilters.get(dbObjId)!=null){
					hasShowOnlyFilter=true;
				}
				
				//if the guid did not match either the normal cvc filters nor did it meet a show only filter then remove it 
				if(hasShowOnlyFilter && meetsOtherFiter.equalsIgnoreCase("FALSE") && criteriaFlag==0)
				{
					unmatchedList.add(guid);
				}
				//this is done to set the bits which have been checked for by other filters
				criteriaFlag|=(Long)resultProps.get("CRITERIA_FLAG");
				resultProps.put("CRITERIA_FLAG", criteriaFlag);

				
				
			}
			//remove from the resultata if the guid is not to be included 
			for(String guid : unmatchedList){
				resultData.remove(guid);
				nestedResultData.remove(guid);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}




}
