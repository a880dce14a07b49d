/*
 * Pairs a RelationalAPI with a method that runs a SelectQuery on a Connection the caller supplies.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;

public interface ADSRelationalAPI {
	
	RelationalAPI getContextualApi();
	
  DataSet executeQuery(SelectQuery selectQuery,Connection con) throws QueryConstructionException,SQLException;

}
