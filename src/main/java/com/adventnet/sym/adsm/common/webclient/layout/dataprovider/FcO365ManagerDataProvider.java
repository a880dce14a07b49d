/*
 * Resets a layout component to its default state. setDefaultValue ignores every argument except
 * the component and its id and passes them to clearValue, which blanks the component's exchange
 * identity and id only when the id matches.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365ManagerObject;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcO365ManagerDataProvider implements IDataProvider, FcLayoutRhsConstants {

  @Override
  public void setDefaultValue(
      Hashtable dpValues, IComponent iComponent, int componentId, String domainName,
      AdventNetResourceBundle rb, Long loginId) {
    clearValue(iComponent, componentId);
  }

  public void clearValue(IComponent iComponent, int componentId) {
    // Any other id leaves the component untouched. For 162, the component must be an
    // FcO365ManagerObject, or the cast throws ClassCastException.
    if (componentId == 162) {
      ((FcO365ManagerObject) iComponent).setExchangeIdentity("");
      ((FcO365ManagerObject) iComponent).setId("");
    }
  }
}
