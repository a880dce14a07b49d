package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Report filter single check box, bound to the report it belongs to.
 */
public class RFSingleCheckBox extends Component {

	/**
	 * Zero until a report id is set.
	 */
	private int reportId = 0;

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}
}
