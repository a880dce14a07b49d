/*
 * Holds a process-wide cache of the component layout: for each template category, the tab tree of
 * tabs, sub-tab groups, sub-tabs, field groups and fields, plus each component's data provider
 * class name and layout data table name read from the FcComponents table. The single instance
 * loads the component maps once when it is built. Tab trees are built lazily through
 * FcLayoutViewHandler on the first request for a category, and reLoad can rebuild them one
 * category at a time. Default sub-tab selections and field lookups walk the cached tab trees.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.ComponentConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stores the components Default Layout Structure such as Tabs and its sub components
 */
public final class FcDefaultLayout implements ComponentConstants {
    /**
     * Keyed by template category id, and filled for every category at once by init when a lookup
     * misses.
     */
    private HashMap<Long, ArrayList<FcTab>> fcLhsTabMap = new HashMap<>();
    private HashMap<Long, String> fcComponentVsDataProvider;
    private HashMap<Long, String> fcComponentVsLayoutDataTableName;
    /**
     * Lazily created cache that maps sub-tab type to default selection, kept per template
     * category.
     */
    private HashMap<Long, JSONObject> fcDefaultSubTabSelection;
    private static FcDefaultLayout  instance = null;
    Logger logg = Logger.getLogger("FcLogger");
    /**
     * Locale used when bundles are fetched in getFcLhsTabList and reLoad; it is replaced by a
     * caller's non-null locale.
     */
    private Locale locale=null;

    /**
     * Private, so instances come only from getInstance; the component maps are ready before the
     * constructor returns.
     */
    private FcDefaultLayout() {
        this.locale = new Locale("");
        logg.log(Level.INFO," FcDefault Layout Initialization started");
        initComponentVsDataProvider();
        logg.log(Level.INFO," FcDefault Layout Initialization finished");
    }

    /**
     * Checks twice, once outside and once inside the class lock, so concurrent first callers
     * create only one instance.
     */
    public static FcDefaultLayout getInstance(){
        if(instance == null){
            synchronized (FcDefaultLayout.class){
                if(instance == null){
                    instance = new FcDefaultLayout();
                }
            }
        }       
        return instance;
    }

    /**
     * On a miss for the category, the tab trees of all categories are rebuilt. With a null loc the
     * default bundle is used; otherwise the bundle is fetched for the stored locale, and only then
     * is loc stored. A category absent from the list stays unmapped, so null is returned and each
     * later call rebuilds again.
     */
    public ArrayList<FcTab> getFcLhsTabList(Long templateCategoryId,Locale loc){
        AdventNetResourceBundle rb= null;
    	if(fcLhsTabMap.get(templateCategoryId)==null){
    		if(loc==null){
    			rb=ResourceBundleMgr.getInstance().getBundle();
    		}else{
    			rb=ResourceBundleMgr.getInstance().getBundle(locale);
    			this.locale= loc;
    		}
    		init(rb);
    	}
        return fcLhsTabMap.get(templateCategoryId);
    }
   
    public String getDataProviderClass(Long componentId){
        return fcComponentVsDataProvider.get(componentId);
    }
    
    /**
     * Returns the simple name after the last dot, e.g. "a.b.FooProvider" gives "FooProvider"; a
     * name without a dot is returned whole, since lastIndexOf gives -1.
     */
    public String getComponentForwardLocation(Long componentId){
        String componentClass = getDataProviderClass(componentId);
        return componentClass.substring(componentClass.lastIndexOf(".")+1);  // No I18N
    }
    public String getLayoutDataTableName(Long componentId){
        return fcComponentVsLayoutDataTableName.get(componentId);
    }
        
    /**
     * Builds and caches the selection on the first call for a category, then returns a parsed
     * copy; any exception yields null.
     */
    public JSONObject getDefaultSubTabSelection(Long templateCategoryId, Locale loc) {
        JSONObject subTabDetailsObj = null;
        try {
            if(fcDefaultSubTabSelection == null || !fcDefaultSubTabSelection.containsKey(templateCategoryId)) {
                if(fcDefaultSubTabSelection == null) {
                    fcDefaultSubTabSelection = new HashMap();
                }
                JSONObject subTabDetails = new JSONObject();
                ArrayList<FcTab> fcTabList = getFcLhsTabList(templateCategoryId, loc);
                int tabCount = fcTabList.size(); 
                for(int ind1=0; ind1<tabCount; ind1++){
                    final ArrayList subTabGroupList = fcTabList.get(ind1).fcSubTabGroupList;
                    int subTabGroupCount = subTabGroupList.size();
                    for(int ind2=0; ind2<subTabGroupCount; ind2++){
                        final FcSubTabGroup subTabGroup = (FcSubTabGroup) subTabGroupList.get(ind2);
                        // Only option sub-tab groups contribute; if two sub-tabs share a type, the
                        // later one in traversal order wins.
                        if(subTabGroup.isOptionTab){
                            final ArrayList subTabList = subTabGroup.fcSubTabList;
                            int subTabCount = subTabList.size(); 
                            for(int ind3=0; ind3<subTabCount; ind3++){
                                FcSubTab fcSubTab = (FcSubTab) subTabList.get(ind3);
                                subTabDetails.put(fcSubTab.subTabType, fcSubTab.defaultSelectedSubTab);
                            }
                        }
                    }    
                }
                fcDefaultSubTabSelection.put(templateCategoryId, subTabDetails);
            }            
            // Copies through toString so the cached JSONObject is never handed out and callers may
            // change the result freely.
            subTabDetailsObj = new JSONObject(fcDefaultSubTabSelection.get(templateCategoryId).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return subTabDetailsObj;
    }
       
    /**
     * Errors are printed and leave the maps partly or wholly empty, so later lookups for those
     * components return null.
     */
    private void initComponentVsDataProvider(){
        fcComponentVsDataProvider = new HashMap();
        fcComponentVsLayoutDataTableName = new HashMap();
        try {
            DataObject dataObject =  CommonUtil.getPersistence().get("FcComponents", (Criteria) null); // No I18N
            if(!dataObject.isEmpty()){
                final Iterator it = dataObject.getRows("FcComponents"); // No I18N
                while(it.hasNext()){
                    final Row r = (Row) it.next();
                    final Long componentId = (Long) r.get("COMPONENT_ID"); // No I18N
                    final String dataProviderClass =  (String) r.get("DATA_PROVIDER_CLASS"); // No I18N
                    final String layoutDataTableName = (String)r.get("LAYOUTDATA_TABLE_NAME"); // No I18N
                    fcComponentVsDataProvider.put(componentId, dataProviderClass);
                    fcComponentVsLayoutDataTableName.put(componentId, layoutDataTableName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the entry of each listed category; entries for categories no longer listed remain.
     */
    private void init(AdventNetResourceBundle rb) {
        ArrayList<Long> templateCategoryList = FcLayoutViewHandler.getTemplateCategoryList();
        for(int i=0; i < templateCategoryList.size(); i++)
        {
        	Long templateCategoryId = templateCategoryList.get(i);
        	fcLhsTabMap.put(templateCategoryId, FcLayoutViewHandler.getTabList(templateCategoryId, rb));  
        }
        
    }
    
    /**
     * Rebuilds one category with the stored locale and leaves the other categories as they are.
     */
    public void reLoad(Long templateCategoryId){
    	AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(locale);
    	fcLhsTabMap.put(templateCategoryId, FcLayoutViewHandler.getTabList(templateCategoryId, rb));
    }

	/**
	 * Searches depth first through tabs, sub-tab groups, sub-tabs, field groups and fields, and
	 * returns the iamAppId of the first field whose id matches by int value. Null arguments throw
	 * into the catch, which prints a message and returns null; no match also returns null.
	 */
	public Integer getIamAppId(Long templateCategoryId, Long fieldId) {
		Integer iamAppId = null;
		try 
		{
			if (templateCategoryId == null || fieldId == null) 
			{
				throw new Exception();
			}
			// A null locale makes a cache miss load the default bundle.
			ArrayList<FcTab> fcLhsTabList = getFcLhsTabList(templateCategoryId,null);
			for(FcTab fcTab : fcLhsTabList)
			{
				ArrayList<FcSubTabGroup> fcSubTabGroupList = fcTab.getFcSubTabGroupList();
				for(FcSubTabGroup fcSubTabGroup : fcSubTabGroupList)
				{
					ArrayList<FcSubTab> fcSubTabList = fcSubTabGroup.getFcSubTabList();
					for(FcSubTab fcSubTab : fcSubTabList)
					{
						ArrayList<FcFieldGroups> fcFieldGroupsList = fcSubTab.getFcFieldGroupList();
						for(FcFieldGroups fcFieldGroups : fcFieldGroupsList) {
							ArrayList<FcFields> fcFieldsList = fcFieldGroups.getFcFieldsList();
							for(FcFields fcFields : fcFieldsList)
							{
								if(fcFields.getFieldId().intValue() == fieldId.intValue()) {
									iamAppId = fcFields.getIamAppId();
									return iamAppId;
								}
							}
							}
					}
				}
			}
		}
		catch (Exception e) 
		{
			System.out.println(" Template CategoryId is must value for getIamAppId() ");
			e.printStackTrace();
		}
		return iamAppId;
	}

}
