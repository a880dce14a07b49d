/*
 * Describes an archive job configured entirely through setters and run as a Callable whose call
 * yields a JSONObject result. Because call takes no arguments, the setters must be applied before
 * it runs. isSnapshotExist is a separate check on a given data path.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;

import java.util.concurrent.Callable;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONObject;

public interface ESArchiver extends Callable<JSONObject> {

    public void setPath(String path);

    public void setRepoPath(String repoPath);

    public void setIndexAlias(String indexAlias);

    public void setIndexType(int indexTypeId);

    public void setArchiveType(int archiveType);

    public void setDateField(String dateField);

    public void setQuery(QueryBuilder query);

    public void setPassword(String password);

    public void setIndex(String index);

    public void setAction(ESConstants.DataAction action);

    public boolean isSnapshotExist(String dataPath);

}
