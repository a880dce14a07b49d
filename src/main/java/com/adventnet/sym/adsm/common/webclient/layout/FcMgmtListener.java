/*
 * Abstract base for management listeners that implements IMgmtListener with default bodies: most
 * operations are empty, return fixed values (true, false, 0, -1, "", null or an empty collection)
 * or plain setters and getters, so a subclass overrides only the steps it uses. Callers prepare an
 * instance through setters and init, which store per-request state in protected or package-private
 * fields, and the overridden action methods later read that state. init takes the resource bundle
 * from the request locale and the client host, so calling it after setRb replaces the bundle that
 * setRb stored.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.behaviour.DefaultBehaviour;
import com.adventnet.sym.adsm.common.server.layout.behaviour.FlowBehaviour;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Fields below are shared state filled by the setters and init, read by subclasses; the base class
 * itself reads few of them.
 */
public abstract class FcMgmtListener implements  IMgmtListener{
    protected FcIamApps fcIamApps=null;
    protected Long creationId=null;
    protected String domainName=null;
    protected FcLayout executeLayout=null;
    protected FcFormDataContainer fromClientData  =null; 
    protected FcFormDataContainer customFieldsContainer  =null;
    protected FcFormDataContainer userData  =null;
    FcFormDataContainer adData=null;
    protected Long loginId=null;
    protected AdventNetResourceBundle rb=null;
    String hostId = "";
    protected  String commonContainerName = null; 
    /**
     * Default workflow type 4, kept whenever setWorkFlowType receives null.
     */
    Long workFlowType = 4l;

    protected String  sourceAction=null;
    boolean isCreationSuccess = false;
    boolean isWorkFlowMode = false;
    boolean isWorkflowExcution = false;
    boolean isAutoExecution = false;
    protected Long wfRequestId = null;
    /**
     * Starts true, so getMgmtResult reports true until setMgmtResult stores another value.
     */
    boolean errorOccured= true;
    boolean  isGApps = false; 
    boolean  isADSelected = true; 
    boolean isO365 = false;
    HashMap  sAMAccVsGAppsId = null;
    /**
     * Every instance starts with a DefaultBehaviour; setBehaviourObject can replace it, including
     * with null, which getBehaviourObject then returns as is.
     */
    FlowBehaviour behaviourObject = new DefaultBehaviour() ;
    protected String moduleUsed = "";
    protected String actionName="";
    protected ArrayList<String> actionIdList;
    protected Integer reportId=0;
    protected String actionCategory="";
    protected String keyLdapValue = "";
    protected Long requestId =0L;
    protected ADMPAuthObject authObject;
    protected Long reqTaskId = null;
    /**
     * -1 marks that no template sub-tab was chosen, unlike the fixed 0 returned by the other
     * sub-tab getters.
     */
    protected int templateSelectedSubTab=-1;
    protected String authToken=null;
    protected String shownAuthToken="";
    /**
     * The writer is ignored and no field keeps it.
     */
    public void setWriter(PrintWriter o) {
    }
    
    public String getCommonContainerName() {
    	return  commonContainerName ;
    }
	/**
	 * A null argument is skipped, so requestId keeps its previous value, which is 0 on a fresh
	 * instance.
	 */
	public  void setRequestId(Long requestId){
        if(((requestId != null))){
            this.requestId = requestId;
        }
    }
	
	  /**
	   * Null is ignored here too, so the default of 4 or the last non-null type stays.
	   */
	  public void setWorkFlowType(Long workFlowType) {
	        if(!((workFlowType == null))){
	            this.workFlowType = workFlowType;
	        }
	    }
	public void setCommonContainerName(String commonContainerName) {
    	this.commonContainerName = commonContainerName;
    	
    }
	
	/**
	 * Returns -1 when not overridden; callers can treat a negative id as "no request created".
	 */
	public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, Long loginId, Long layoutId, FcLayout fcLayout, Long templateCategoryId){
		return -1l;
	}
	
    /**
     * Same -1 default as the overload above; the request argument is not used here.
     */
    public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, Long loginId, Long layoutId, FcLayout fcLayout, Long templateCategoryId, HttpServletRequest request){
        return -1l;
    }
	
	/**
	 * Default reports failure (false) without reading the CSV rows or touching errorDetailsObj.
	 */
	public boolean importCSVDetailsForAutomation(Long objectCreationId, DataObject dataObject, JSONObject errorDetailsObj,Vector headerVector, ArrayList<Vector> list, Long loginId, AdventNetResourceBundle rb, String domainName, Long selectedLayoutId, boolean isTemplateHeaderAvailable, int templateHeaderIndex){
		return false;
	}

	public void doBulkAction(HttpServletRequest request,Object object,Object fcIamApps,Long loginId){
		
	}
	
	  public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId,Long creationId,String domainName,FcIamApps fcIamApps ,Long loginId) {}
	
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId) {
		
	}
	
    public void doBulkActionForWorkFlowWithCSV(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId, ArrayList<AdmpInput> input) {

    }
	
          /**
           * Returns a new empty JSONObject on each call, so callers get no result keys unless a
           * subclass fills them.
           */
          public JSONObject doBulkMgmtAction(String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, 
                    FcFormDataContainer adData,FcIamApps fcIamApps,Long loginId, JSONObject inputJson, String hostId, HttpServletRequest request) {
              return new JSONObject();
          }

          public void stop() {
          }
	public void doBulkAction(HttpServletRequest request,Object bean,Object fcIamApps,Long loginId, Boolean isSDPCreation){
		
	}

        public void doBulkAction(HttpServletRequest request, Object bean, Object fcIamApps, Long loginId, Boolean isSDPCreation, Boolean isBLMgmt) {

        }

	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData,Long loginId) {
        
	}

    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer customFieldsContainer, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {

    }
        
    public void setStatusMsgForWorkFlowResponse(HttpServletRequest request, Long requestId){
		
	}
	public void setIsCompleted(boolean isCompleted) {
		
	}
	/**
	 * Always true, so the base listener reports completion at once; setIsCompleted does not change
	 * this.
	 */
	public boolean getIsCompleted(){
		return true;
    }

	public void setGuid(String guid) {}
	public String getGuid() {
	return "";
	}
	/**
	 * Returns 0 rather than the creationId field; subclasses that track creation override this.
	 */
	public Long getCreationId(){
		return 0l;
	}
	
    /**
     * A new empty list on each call, so callers may modify it without affecting later calls.
     */
    public java.util.ArrayList getMandatoryFields()
    {
        return new ArrayList<>();
    }
	public void fillMandatoryFields(Properties valuesList){
		
	}
	public void restrictFieldsFromEditing(FcFormDataContainer fcLayoutTabFields){
		
	}
	public void  hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields){
		
	}
     /**
      * The argument is discarded and the domainName field is not assigned here.
      */
     public void setDomainName(String domainName)
         {        
         
        }
     
     public void  setLoginId(Long loginId)
     {
    	this.loginId=loginId;
     }
     
     public void  setSourceAction(String sourceAction)
     {        
    	this.sourceAction=sourceAction;
     }
     
     public String getSourceAction()
     {
    	 return this.sourceAction;
     }
     
     public void setRb(AdventNetResourceBundle rb )
     {
    	this.rb=rb;
     }

	public void getADValues(Long templateCategoryId,FcFormDataContainer fcLayoutTabFields,FcFormDataContainer adDataContainer,Long loginId){
		
	}
	
	/**
	 * Returns null, so callers must check for null before reading properties.
	 */
	public Properties getLyncAttributeValues(){
		return null;
	}
	
	/**
	 * Also null rather than an empty list.
	 */
	public java.util.ArrayList getAutoReplyDetails()
	{
		return null;
	}
	
	public Long getLyncServerVersion()
	{
		return 0l;
	}
        public  void removeLyncAttributes(java.util.ArrayList attribList)
	{
		
	}
        
        public void fillADValues(FcFormDataContainer fcLayoutTabFields,FcFormDataContainer adDataContainer,Properties valuesList,Long loginId,boolean showADValue)
        {
		
        }
		public  void setAuthorizedOUList(java.util.ArrayList authorizedOUList){
			
		}
		
		public int getSelectedSubTab(){
		return 0;	
		}
		
		public int getLyncSelectedSubTab(){
			
		return 0;	
		}
		
		public int getO365SelectedSubTab(){
		return 0;	
		}
		
                public void setTemplateSelectedSubTab(int value){
                    templateSelectedSubTab = value;
                }
	
                public int getTemplateSelectedSubTab(){
                    return templateSelectedSubTab;
                }
		/**
		 * Workflow mode is set only through setIsWorkFlowMode; no other base method changes it.
		 */
		public boolean getIsWorkFlowMode(){
			return isWorkFlowMode;
		}
		
		
		 public void  setIsWorkFlowMode(boolean isWorkFlowMode)
		   {
		    	this.isWorkFlowMode=isWorkFlowMode;
		   }
		  
		 
		 public FlowBehaviour getBehaviourObject() {
			 return this.behaviourObject;
		 }
		  
		  public void setBehaviourObject(FlowBehaviour behaviourObj) 
		 {
			  this.behaviourObject=behaviourObj;
		  }
		  
		  public boolean isWorkflowExcution() {
			  return this.isWorkflowExcution;
		  }
		 
		  public void setIncludeGroupOuList(java.util.ArrayList includeGroupOuList)
		  {
			  
		  }
		  
		  public void setExcludeGroupOuList(java.util.ArrayList excludeGroupOuList)
		  {
			  
		  }
		  
		  public void setUnAuthorizedFields(ArrayList<FcLayoutField>unAuthFields){
			  
		  }
		  
		  public void setWorkflowExcution(boolean isWorkflowExcution) {
			  this.isWorkflowExcution = isWorkflowExcution;
		  }
		  
		  
		  /**
		   * The argument lands in errorOccured, which getMgmtResult returns unchanged.
		   */
		  public void setMgmtResult(boolean errorOccured)
		  {
			  	this.errorOccured = errorOccured;
		  }
			public boolean isAuthorizedObject()
			{
				return true;
			}
			public boolean getMgmtResult()
			{
				return this.errorOccured;
			}
		  
		  /**
		   * Must run before code that reads rb or hostId: the bundle comes from the request locale
		   * and replaces any bundle given to setRb, and hostId becomes the remote host reported by
		   * the servlet container.
		   */
		  public void init(HttpServletRequest request){
			  Locale locale = request.getLocale();
			  rb = ResourceBundleMgr.getInstance().getBundle(locale);
              hostId = request.getRemoteHost();
		  }
		  
		  
		   public  ArrayList<String> getSendAsList(String distinguishedName)
		  {
			  return  new ArrayList<>();
		  }
		  
		  /**
		   * Ignores the account name and returns the whole map field, which is null unless a
		   * subclass assigns it.
		   */
		  public HashMap getSAMAccVsGAppsId(String sAMAccName)
		  {
			  return sAMAccVsGAppsId;
		  }
		  
		  public boolean getIsGApps()
		  {
			  return isGApps;
		  }
		  
		  public void setIsGApps(boolean ig)
		  {
			  this.isGApps = ig;
		  }
		  
		  public void  setisADSelected(boolean isADSelected)
		  {
			  this.isADSelected = isADSelected;
		  }
		  
                         public void  setisOverWriteADValue(boolean isOverWriteADValue){}
  
                         /**
                          * The base reports true whatever setisOverWriteADValue received, since
                          * that setter stores nothing.
                          */
                         public boolean getisOverWriteADValue(){
                             return true;
                         }

                         public void  setisCopyObjectApplied(boolean isCopyObjectApplied){}

                         /**
                          * Always false; setisCopyObjectApplied stores nothing.
                          */
                         public boolean getisCopyObjectApplied(){
                             return false;
                         }
		  
		  public boolean getisADSelected()
		  {
			 return this.isADSelected;
		  }
		  
		  public  void setIsO365(boolean isO365)
		  {
			  this.isO365 = isO365;
		  }
		  
		  public boolean getIsO365()
		  {
			  return this.isO365;
		  }
		    
			 public void  setModuleUsed(String module)
			 {
				 this.moduleUsed = module;
			 }
			 
                         /**
                          * The token must be at least 36 characters, or substring throws
                          * StringIndexOutOfBoundsException (null throws NullPointerException). For
                          * a 36-character token, authToken becomes characters 0-3, eighteen
                          * asterisks and characters 31-35, 27 characters in all. shownAuthToken
                          * receives the full unmasked value.
                          */
                         public void  setAuthTokenUsed(String authTokenUsed)
			 {
                                this.authToken = authTokenUsed.substring(0, 4) +  "******************" + authTokenUsed.substring(31, 36);
				 this.shownAuthToken = authTokenUsed;
			 }
                         
			 public String getModuleUsed()
			 {
				return this.moduleUsed;
			 }
		     
			public void  setActionName(String actionName){
				this.actionName=actionName;
			}
			
			public void  setActionIdList(ArrayList<String> actionIdList){
				this.actionIdList=actionIdList;
			}
			
			/**
			 * Overwrites the default of 0; null is stored as given.
			 */
			public void  setReportId(Integer reportId){
				this.reportId=reportId;
			}
			
			public void  setActionCategory(String actionCategory){
				this.actionCategory=actionCategory;
			}
			
			public void setKeyLdapValue(String value){
				this.keyLdapValue = value;
			}
			public void setWorkFlowRequestId(Long requestId) {
				this.wfRequestId = requestId;
			}
		 /**
		  * No restriction is applied in the base; the auth object, tenant id and session id are
		  * ignored.
		  */
		 public void applyOURestriction(ADMPAuthObject authObject, String waadTenantId, String sessionId){
		 
		 }
		  
	     /**
	      * Overload with a flag; like the one-argument version, it leaves valuesList unchanged.
	      */
	     public void fillMandatoryFields(Properties valuesList, boolean getUserFlags){}
                          	
		 /**
		  * Stores the reference as given; getAuthObject returns that same object.
		  */
		 public void setAuthObject(ADMPAuthObject obj){
		  this.authObject =obj;
		  }

        public ADMPAuthObject getAuthObject() {
            return authObject;
        }

                  public void setIsAutoExecution(boolean isAutoExecution) {
                          this.isAutoExecution = isAutoExecution;
                  }

		/**
		 * The id is discarded, and getO365ObjectId always returns an empty string.
		 */
		public void setO365ObjectId(String objectId) {
		}

		public String getO365ObjectId() {
		
			return "";
		}
		
		/**
		 * Stored as given, null included, unlike setRequestId, which skips null.
		 */
		public void  setReqTaskId(Long reqTaskId)
        {        
        	this.reqTaskId = reqTaskId;
        }

    /**
     * Null until setUnMappedADObjects stores a DataObject; the getter returns that reference.
     */
    protected DataObject unMappedADObjects = null;

    public DataObject getUnMappedADObjects() {
        return unMappedADObjects;
    }

    public void setUnMappedADObjects(DataObject unMappedADObjects){
        this.unMappedADObjects = unMappedADObjects;
    }

}
