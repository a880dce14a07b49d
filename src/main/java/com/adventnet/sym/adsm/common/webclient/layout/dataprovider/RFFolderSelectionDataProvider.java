/*
 * For component id 135, resets a folder selection component to an empty path, level "0" and
 * non-custom mode; other ids leave it untouched.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.RFFolderSelection;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class RFFolderSelectionDataProvider implements IDataProvider {
	  public RFFolderSelectionDataProvider() {
	  }
	   public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb, Long loginId)
	   {
		   if(componentId == 135)
		   {
			   RFFolderSelection rfFolderSel = (RFFolderSelection)iComponent;
			   rfFolderSel.setPath("");
			   rfFolderSel.setLevel("0");
			   rfFolderSel.setIsCustom(false);
		   }
	   }
}
