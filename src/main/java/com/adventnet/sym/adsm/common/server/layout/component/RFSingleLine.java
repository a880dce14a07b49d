package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Report filter single-line text field; its default value depends on the report it belongs to.
 */
public class RFSingleLine extends Component {

	/**
	 * The id is zero, and the value and label are "" until set. The setters store a null as given.
	 */
	private int reportId = 0;
	private String value = "";
	private String label = "";

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
