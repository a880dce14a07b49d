/*
 * Decides whether a model can be trained for one domain, picks and weights its features, trains a
 * cluster model and stamps progress into the ADMPDomainModelMapping row keyed by MODEL_ID and
 * DOMAIN_NAME. canTrainModel has to run before trainModel, because it loads or creates that row
 * and fills the timestamps and isFeaturePresent that initFeatureDetails reads. initFeatureDetails
 * either reuses the ADMPPeerFeatureList rows or scores the ADSMFeatures columns again through
 * PeerFeatureListCreation. trainModel then passes this object to ClusterHandler, which reads the
 * features, weights and excluded-field index back through the getters.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zml.lib.clustering.constream.GroupConstreamModel;

/**
 * Training state of one model in one domain: its chosen features, their integer weights, and the
 * trained cluster model.
 */
public class PeerModel {

	/**
	 * Together with domainName, this is the key for every query and update in the class.
	 */
	private Long modelId;
	private String modelName;
	private String domainName;
	private ObjectClass objectClass;
	/**
	 * Holds the chosen features in scoring order, with the excluded field always last;
	 * featureWeight runs parallel to it, index for index.
	 */
	private List<String> featureList ;
	private List<Integer> featureWeight;
	private ArrayList<Hashtable> attributeDetails ;
	/**
	 * Stays null until initFeatureDetails finishes without an exception.
	 */
	private Integer excludeFieldIndex;

	/**
	 * All three times are epoch milliseconds, and 0 means the value was never set;
	 * initModeldetails overwrites them from the mapping row.
	 */
	private Long firstInvokeTime;
	private Long lastTrainTime;
	private Long featureUpdateTime;
	private boolean isFeaturePresent;

    public static Logger logger = Logger.getLogger("AnomalyDetectionLogger");

	private GroupConstreamModel groupConstreamModel;

	/**
	 * Only reads the row and resolves the object class from OBJECT_ID; all training state starts
	 * at 0 or false until initModeldetails loads it.
	 */
	public PeerModel(Row peerModelRow,String domainName){
		this.modelId = (Long)peerModelRow.get("MODEL_ID");
		this.modelName = (String)peerModelRow.get("MODEL_NAME");
		this.domainName = domainName;
		this.objectClass = DirectoryObjectAPI.getInstance().getObjectClass((Integer)peerModelRow.get("OBJECT_ID"));
		this.featureWeight = new ArrayList<>();
		this.featureList = new ArrayList<>();
		this.firstInvokeTime = 0L;
		this.lastTrainTime = 0L;
		this.featureUpdateTime = 0L;
		this.isFeaturePresent = false;
	}
	
	/**
	 * Trains only when features exist, but LAST_TRAIN_TIME is written either way.
	 */
	public boolean trainModel(){
		Boolean isClusterCreated = false;
		// Depends on the featureUpdateTime loaded by canTrainModel; if that is still 0, the
		// features are always scored again.
		initFeatureDetails();
		if(isFeaturePresent){
			// Assigned only when features exist; otherwise any earlier model is kept, or the field
			// stays null.
			groupConstreamModel = ClusterHandler.getTrainedDataModel(this);
			isClusterCreated = true;
		}
		// Because this runs even without features, lastTrainTime becomes nonzero, and later
		// canTrainModel calls skip the sync wait and return true only if IS_FEATURE_PRESENT is
		// stored as true.
		updateTrainDetails();
		logger.log(Level.INFO, "Peer:Train details domainName "+domainName+" isFeaturePresent "+isFeaturePresent);
		return isClusterCreated;
	}

	/**
	 * Loads the stored state first, so isFeaturePresent and the timestamps reflect the database.
	 */
	public boolean canTrainModel(){
		
		initModeldetails();
		
		if(isFeaturePresent){
			return true;
		}

		// A model never trained waits for the native sync of users, OUs and group members before
		// the first training.
		if(lastTrainTime.equals(0L)){
			String domainDN = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
			String[] objectTypes ={"user_report_general_attributes", "organizationalUnit_general_attributes", "group_report_member_rangedAttr"};
			// Checks sync completion of the three object types under the domain's default naming
			// context.
			boolean isNativeSyncCompleted = ADSyncUtil.isGivenObjectSyncCompleted(domainDN, objectTypes);
			if(isNativeSyncCompleted){
				return true;
			}
			
			// On the call that creates the mapping row, the field is still 0, so this check only
			// takes effect on later calls, after the row has been reloaded.
			Long firstInvokeTime = this.firstInvokeTime;
			// Only logs once SYNC_CHECK_INTERVAL, four days, has passed since first invocation;
			// training still stays blocked.
			if(!firstInvokeTime.equals(0L) && (firstInvokeTime+MLPeerConstants.SYNC_CHECK_INTERVAL)<System.currentTimeMillis()){
				logger.log(Level.INFO, "Peer:Feature Sync need to be done");
			}
		}


		// Reached when no features are stored and either the model was trained before or the
		// native sync is still pending.
		return false;
	}

	public void initModeldetails(){
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPDomainModelMapping", "MODEL_ID"), modelId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPDomainModelMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            // At most one row per model and domain is expected; only the first row is read.
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPDomainModelMapping", criteria);            
            // A missing mapping row is created with FIRST_INVOKE_TIME set, and the other fields
            // keep their constructor defaults of 0 and false.
            if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("ADMPDomainModelMapping");
                lastTrainTime =(Long)row.get("LAST_TRAIN_TIME");
				firstInvokeTime =(Long)row.get("FIRST_INVOKE_TIME");
				featureUpdateTime =(Long)row.get("LAST_FEATURE_UPDATE_TIME");
                isFeaturePresent = (Boolean)row.get("IS_FEATURE_PRESENT");
            }
            else{
            	DataObject addObj = CommonUtil.getPersistence().constructDataObject();
            	Row row = new Row("ADMPDomainModelMapping");
            	row.set("DOMAIN_NAME",domainName);
            	row.set("MODEL_ID",modelId);
            	// Only this column is written; the in-memory firstInvokeTime stays 0 until the
            	// next load.
            	row.set("FIRST_INVOKE_TIME",System.currentTimeMillis());
            	addObj.addRow(row);
            	CommonUtil.getPersistence().add(addObj);
            }
        }
        catch(Exception ex){
            // The error is only printed, and the fields keep whatever values they had before the
            // failure.
            ex.printStackTrace();
        }		
	}

	/**
	 * Reuses stored features while they are younger than FEATURE_UPDATE_INTERVAL, 30 days;
	 * otherwise scores them again and persists the new list.
	 */
	private void initFeatureDetails(){
		try{
			// Cleared so that repeated training does not append to lists from an earlier run.
			featureList.clear();
			featureWeight.clear();
			// With features updated at time T, the stored list is reused while now is at most T
			// plus FEATURE_UPDATE_INTERVAL; one millisecond later the features are scored again.
			if(!featureUpdateTime.equals(0L) && (featureUpdateTime+MLPeerConstants.FEATURE_UPDATE_INTERVAL)>=System.currentTimeMillis()){
				Criteria criteria = new Criteria(Column.getColumn("ADMPPeerFeatureList", "MODEL_ID"), modelId, QueryConstants.EQUAL);
            	criteria = criteria.and(new Criteria(Column.getColumn("ADMPPeerFeatureList", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				DataObject dataObj = CommonUtil.getPersistence().get("ADMPPeerFeatureList",criteria);
				Iterator<Row> iter = dataObj.getRows("ADMPPeerFeatureList");
				while (iter.hasNext()) {
					Row row=iter.next();
					String featureName = (String)row.get("FEATURE_NAME");
					double weight = (double)row.get("FEATURE_WEIGHT");
					featureList.add(featureName);
					// The stored double weight is rounded with Math.round, so 2.5 becomes 3 and
					// 2.4 becomes 2.
					featureWeight.add((int)Math.round(weight));
				}
				// This only ever sets the flag to true; with no stored rows, the flag keeps the
				// value loaded from the database.
				if(!featureList.isEmpty()){
					isFeaturePresent = true;
				}
            	criteria = new Criteria(Column.getColumn("ADSMFeatures", "MODEL_ID"), modelId, QueryConstants.EQUAL);
            	criteria = criteria.and(new Criteria(Column.getColumn("ADSMFeatures", "IS_EXCLUDED_FIELD"), true, QueryConstants.EQUAL));
	            DataObject dataObject = CommonUtil.getPersistence().get("ADSMFeatures",criteria);
				// The excluded field is read from a single row, so exactly one excluded feature
				// per model is expected here.
				Row row = dataObject.getRow("ADSMFeatures");
				featureList.add(row.getString("FEATURE_NAME"));
			}
			else{
				String excludedField = null;
				// Reset so that an empty scoring result leaves the model without features.
				isFeaturePresent = false;
				Criteria criteria = new Criteria(Column.getColumn("ADSMFeatures", "MODEL_ID"), modelId, QueryConstants.EQUAL);
	            DataObject dataObject = CommonUtil.getPersistence().get("ADSMFeatures",criteria);
	            Iterator<Row> iterator = dataObject.getRows("ADSMFeatures");
	            ArrayList<String> allFeatureList = new ArrayList<String>();
	            while (iterator.hasNext()) {
					Row row=iterator.next();
					// The excluded row is kept out of scoring; if several rows are flagged, the
					// last one read wins.
					if((Boolean)row.get("IS_EXCLUDED_FIELD")){
						excludedField = row.getString("FEATURE_NAME");
						continue;
					}
					allFeatureList.add(row.getString("FEATURE_NAME"));
				}
				// Scoring runs against the object class's base table for this domain and model.
				PeerFeatureListCreation peerFeatureCreation = new PeerFeatureListCreation(domainName,objectClass.getBaseTable(),modelId);
				List<Map.Entry<String, Double>> featureWeightageList = peerFeatureCreation.createFeatureList(allFeatureList);
				if(!featureWeightageList.isEmpty()){
					for(Map.Entry<String, Double> entry : featureWeightageList){
					 	featureList.add(entry.getKey());
					 	featureWeight.add((int)Math.round(entry.getValue()));
					}
					// The excluded field is appended last so that it ends up at excludeFieldIndex.
					featureList.add(excludedField);
					isFeaturePresent = true;
					logger.log(Level.INFO, "Peer:Feature List discovered "+domainName+" featureList "+featureList.toString()+" featureWeight"+featureWeight.toString());
				}
				// Writes only the mapping row's timestamp and flag, and only when features were
				// found.
				if(isFeaturePresent){
					updateFeatureDetails();
				}
			}
			// The excluded field gets weight 0, keeping featureWeight the same length as
			// featureList.
			featureWeight.add(0);
			// The excluded field is always the final element; this index relies on it being added
			// last in both branches.
			excludeFieldIndex = featureList.size()-1;
		}catch(Exception e){
            e.printStackTrace();
		}
	}

	/**
	 * Updates the row created by initModeldetails; if that row is missing, the criteria match
	 * nothing.
	 */
	public void updateTrainDetails(){
        try{
        	Criteria criteria = new Criteria(Column.getColumn("ADMPDomainModelMapping", "MODEL_ID"), modelId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPDomainModelMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            UpdateQuery updateQuery = new UpdateQueryImpl("ADMPDomainModelMapping");
            updateQuery.setCriteria(criteria);
            // The in-memory lastTrainTime is not changed; it is refreshed only by the next
            // initModeldetails.
            updateQuery.setUpdateColumn("LAST_TRAIN_TIME", System.currentTimeMillis());
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }		
	}

	/**
	 * Stamps LAST_FEATURE_UPDATE_TIME, which starts a new 30-day window for reusing the stored
	 * list.
	 */
	public void updateFeatureDetails(){
        try{
        	Criteria criteria = new Criteria(Column.getColumn("ADMPDomainModelMapping", "MODEL_ID"), modelId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPDomainModelMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            UpdateQuery updateQuery = new UpdateQueryImpl("ADMPDomainModelMapping");
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("LAST_FEATURE_UPDATE_TIME", System.currentTimeMillis());
            // Always true here, because the only caller runs this after finding features.
            updateQuery.setUpdateColumn("IS_FEATURE_PRESENT", isFeaturePresent);
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }		
	}

	public Long getModelId(){
		return modelId;
	}
	public String getModelName(){
		return modelName;
	}
	public String getDomainName(){
		return domainName;
	}
	/**
	 * Returns the live list, which each training clears and refills, so callers holding it see
	 * those changes.
	 */
	public List<String> getFeatureList(){
		return featureList;
	}
	public List<Integer> getFeatureWeight(){
		return featureWeight;
	}
	/**
	 * Points at the last element of featureList, the excluded field with weight 0.
	 */
	public Integer getExcludeFieldIndex(){
		return excludeFieldIndex;
	}
	public ArrayList<Hashtable> getAttributeDetails(){
		return attributeDetails;
	}

	public ObjectClass getObjectClass(){
		return objectClass;
	}
	
	/**
	 * Stays null until a training call with features succeeds.
	 */
	public GroupConstreamModel getGroupConstreamModel(){
        return groupConstreamModel;
    }

}
