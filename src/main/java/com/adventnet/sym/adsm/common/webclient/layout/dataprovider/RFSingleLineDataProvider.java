/*
 * For component id 126, gives an RFSingleLine component a default text chosen by its report id.
 * The listed ids get "7", ids 420 and 421 get "SMTP", and any other id gets "10" plus a label from
 * the bundle.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.RFSingleLine;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class RFSingleLineDataProvider implements IDataProvider {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if (componentId == 126) {
			RFSingleLine rfSingleLine = (RFSingleLine) iComponent;
			// default value chosen by report id
			switch (rfSingleLine.getReportId()) {
			case 6:
				rfSingleLine.setValue("7");
				break;
			case 7:
				rfSingleLine.setValue("7");
				break;
			case 9:
				rfSingleLine.setValue("7");
				break;
			case 12:
				rfSingleLine.setValue("7");
				break;
			case 13:
				rfSingleLine.setValue("7");
				break;
			case 14:
				rfSingleLine.setValue("7");
				break;
			case 21:
				rfSingleLine.setValue("7");
				break;
			case 24:
				rfSingleLine.setValue("7");
				break;
			case 25:
				rfSingleLine.setValue("7");
				break;
			case 26:
				rfSingleLine.setValue("7");
				break;
			case 53:
				rfSingleLine.setValue("7");
				break;
			case 105:
				rfSingleLine.setValue("7");
				break;
			case 111:
				rfSingleLine.setValue("7");
				break;
			case 112:
				rfSingleLine.setValue("7");
				break;
			case 113:
				rfSingleLine.setValue("7");
				break;
			case 201:
				rfSingleLine.setValue("7");
				break;
			case 207:
				rfSingleLine.setValue("7");
				break;
			case 211:
				rfSingleLine.setValue("7");
				break;
			case 212:
				rfSingleLine.setValue("7");
				break;
			case 213:
				rfSingleLine.setValue("7");
				break;
			// These two cases are the only ones with a non-numeric default.
			case 420:
				rfSingleLine.setValue("SMTP");
				break;
			case 421:
				rfSingleLine.setValue("SMTP");
				break;
			case 504:
				rfSingleLine.setValue("7");
				break;
			case 505:
				rfSingleLine.setValue("7");
				break;
			case 514:
				rfSingleLine.setValue("7");
				break;
			case 515:
				rfSingleLine.setValue("7");
				break;
			case 516:
				rfSingleLine.setValue("7");
				break;
			case 702:
				rfSingleLine.setValue("7");
				break;
			case 703:
				rfSingleLine.setValue("7");
				break;
			// Only this branch sets a label. The listed cases leave whatever label the component
			// already had.
			default:
				rfSingleLine.setValue("10");
				rfSingleLine.setLabel(rb.getString("need to contruct default text dataprovider"));
			}
		}
	}
}
