package com.calvodex.ads.fw.common.popup.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.popup.ADSPopupHandler;
import com.calvodex.ads.fw.common.popup.paramshandler.TablePopupParams;
import com.calvodex.ads.fw.common.popup.popupmodel.TableModel;

/** The pages of a table popup filled by the common data source. */
class CommonDataSourceTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/** Twenty rows shown ten at a time, with a page at a time taken from the rows by its start (from 1). */
	static class TwentyRows extends CommonDataSource {
		@Override
		public Long getTotalCount(ArrayList viewColumns, String searchText) {
			return 20L;
		}

		@Override
		public JSONArray getTableData(int startIndex, int numOfObjects, String sortColumnId, boolean isAsc, ArrayList totalColumns, String searchText) {
			JSONArray rows = new JSONArray();
			for (int i = startIndex; i < startIndex + numOfObjects && i <= 20; i++) {
				rows.put("row " + i);
			}
			return rows;
		}
	}

	/** The last page of a count that is a whole number of pages holds the final rows. */
	@Test
	void lastPageOfWholePagesHoldsFinalRows() throws Exception {
		TablePopupParams params = new TablePopupParams();
		params.setPopupHandler(new ADSPopupHandler() {
			@Override
			public HashMap<String, Object> getTableViewInfo(String tableViewName) {
				return new HashMap<>();
			}
		});
		params.init(new JSONObject().put("MODULE_NAME", "UserPopup").put("pageNavigationData",
				new JSONObject().put("START", 1).put("RANGE", 10).put("isTotalCountRequired", true).put("isLastDataRequired", true)));
		TableModel model = new TableModel();

		new TwentyRows().fillTableDataModel(params, model);

		JSONArray rows = model.toJSONObject().getJSONArray("tableData");
		assertEquals(10, rows.length(), rows.toString());
		assertEquals("row 20", rows.getString(9));
	}
}
