/*
 * Supplies the configured domains to a multi-selection add/remove popup. fillAddRemoveDataModel
 * walks the configured domain names from DomainUtil, reads each domain's cached properties and
 * passes VALUE/LABEL entries to the model through initModel. The other fill methods do nothing,
 * and the add-remove fill neither calls init nor reads the fields init sets.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.MultiSelectionListDataModel;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class DomainListDataSource implements FillDataModel {

	private String tableName = "ADSMDomainConfiguration";
	private Long pdmId=1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams=null;
	
	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams,
			DataModel idatamodel) {

	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idatamodel) {

	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,	DataModel iDataModel) {

		// The caller must pass a MultiSelectionListDataModel; this cast sits outside the try
		// block, so any other model type throws straight to the caller.
		MultiSelectionListDataModel dataModel = (MultiSelectionListDataModel)iDataModel;

		try {

			ArrayList availableColumnList = new ArrayList();
			ArrayList configuredDomainList = DomainUtil.getConfiguredDomainNamesList();
			
			for(int k =0;k<configuredDomainList.size();k++)
			{
				String cachedDomainName = (String)configuredDomainList.get(k);
				// The cache is read by each configured name, and entries keep the order of the
				// configured names list.
				Properties p = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
				
				HashMap map = new HashMap();
				// VALUE is the domain's flat name and LABEL its full domain name, both read from
				// the cached properties.
				map.put("VALUE",(String)p.get("DOMAIN_FLAT_NAME"));
				map.put("LABEL",(String)p.get("DOMAIN_NAME"));
					
				availableColumnList.add(map);
			}
			
			// Input Data
			Properties prop = new Properties();
			prop.put("availableColumnList",availableColumnList);
			// initModel receives the domain entries and the header string together in one
			// Properties object.
			prop.put("availableColumnName","admp.popup.common.header.domain_name");

			dataModel.initModel(prop);
		}catch(Exception ex)
		{
			// On failure initModel is never reached, so the model stays uninitialised and the
			// error is only printed.
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
			ex.printStackTrace();
		}

	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idatamodel) {

	}

}
