/*
 * Builds the all-computers Active Directory report on a background Action thread, started by start
 * for web requests or by executeTask for scheduled runs. Action registers queue and result
 * handlers and merges exclusion and delegation settings. It then queries each domain's containers
 * on that domain's controllers one at a time, moving to the next controller only on a
 * server-not-operational error. When bitlocker status is requested, Action also runs one
 * BitlockerAction per domain on a thread pool; each task writes its own queue rows and decrements
 * a shared counter. updateResult polls until the multi-DC work and, when needed, every bitlocker
 * task have finished.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AllComputersListener extends MultiDCListener {
	/**
	 * Read by updateResult's polling loop as the bitlocker half of its exit condition. start sets
	 * it true at the outset when no bitlocker status is wanted, and stop sets it to release the
	 * loop.
	 */
	private Boolean isCompletedBitlocker = false;
	/**
	 * Number of BitlockerAction tasks not yet finished. Action.run sets it to the task count
	 * before submitting any task, so an early finisher cannot bring it to zero too soon.
	 */
	private final AtomicInteger pendingBitlocker = new AtomicInteger();

	/**
	 * Called once per task, whether the task finished or the pool rejected it. The flag flips on
	 * the call that brings the count to zero or below; for example, three tasks set it on the
	 * third call.
	 */
	private void bitlockerTaskDone() {
		if (pendingBitlocker.decrementAndGet() <= 0) {
			isCompletedBitlocker = true;
		}
	}

	  public Long getCategoryId()
		{
			Long categoryId = new Long(1040);	
			return categoryId;
		}
	  public AllComputersListener() {
	    mgmtIds = new int[] { 3020, 3018, 3016, 3022 };
	    multiDC = true;
	  }

	  protected void checkAttributeList(ArrayList attributeList) {}

	  /**
	   * Left empty; the run path in this class only calls the Properties overload below.
	   */
	  public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
	  }

	  /**
	   * Multi-DC variant used by Action.run: it queries computers under distinguishedName on the
	   * given DC with the configured domain details and pushes each result to listener.
	   */
	  public void doAction(Properties domainDetails, String distinguishedName, String dc, ArrayList attributeList, NativeListener listener) throws Exception {
	    ADHandler.getAllComputers(domainDetails, distinguishedName, dc, attributeList, listener);
	  }

	  /**
	   * Bundles the base table, the result table and the current generationId with the addOrUpdate
	   * handling mode into one table of queue settings.
	   */
	  public Hashtable getQueueProps() {
	    Hashtable tableProps = new Hashtable();
	    tableProps.put("baseTableName", this.baseTableName);
	    tableProps.put("resultTableName", this.resultTableName);
	    tableProps.put("generationId", this.generationId);
	    tableProps.put("resultHandling", "addOrUpdate");
	    return tableProps;
	  }

	  /**
	   * LDAP filter requiring both objectCategory and objectClass to be computer.
	   */
	  public String getSearchString() {
	    return "(&(objectcategory=computer)(objectClass=computer))";
	  }
	  @Override
	  public void stop(HttpServletRequest request) {
		  if(!continueAction){
			  System.out.println("Already stop initialized. Second stop call");
			  return;
		  }
			isCompletedBitlocker = true;
			continueAction = false;
			MultiDCHandler.getInstance().stop(queueRegID);
		  super.stop(request);
	  }
	  /**
	   * Background thread that drives one report run. It records progress in the outer listener's
	   * fields (domainName, dcName, dcIndex, errorMessage, updatedCount), which any other Action
	   * started on the same listener also writes.
	   */
	  private class Action extends Thread {
		    private Hashtable reportDomains = null;
		    private ArrayList attributeList = null;
		    private NativeListener listener = null;
		    private Hashtable dnDomainNameMap = null;
		    private Hashtable excludedOUList = null;
		    private Hashtable domainVsExcludeChildOU = null;
		    private Long loginId = null;
		    private boolean multiDC = true;
			private boolean isBitlocker = false;
		    public Action(Long loginId, Hashtable hash, ArrayList attributeList, NativeListener li, Hashtable map, boolean multiDC, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU) {
		      this.loginId = loginId;
		      this.reportDomains = hash;
		      this.attributeList = attributeList;
		      this.listener = li;
		      this.dnDomainNameMap = map;
		      this.multiDC = multiDC;
		      this.excludedOUList = excludedOUList;
		      this.domainVsExcludeChildOU = domainVsExcludeChildOU;
		      super.setName("AllComputersActionThread");
		    }
		    /**
		     * Same as the eight-argument form plus the bitlocker switch; this form leaves the
		     * thread name at its default.
		     */
		    public Action(Long loginId, Hashtable hash, ArrayList attributeList, NativeListener li, Hashtable map, boolean multiDC, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, boolean isBitlocker) {
		        this.loginId = loginId;
			      this.reportDomains = hash;
			      this.attributeList = attributeList;
			      this.listener = li;
			      this.dnDomainNameMap = map;
			      this.multiDC = multiDC;
			      this.excludedOUList = excludedOUList;
			      this.domainVsExcludeChildOU = domainVsExcludeChildOU;
			      this.isBitlocker=isBitlocker;
			}
		    /**
		     * Runs in a fixed order: register the queue and result handlers, start the bitlocker
		     * tasks, run the multi-DC sync, query each container on the first usable DC, then wait
		     * for the sync and mark completion.
		     */
		    public void run() {
		      AllComputersListener.this.errorMessage = null;
		      AllComputersListener.this.getQueueProps();
		      ArrayList multiDCAttributes = AllComputersListener.this.getMultiDCAttributes();
		      ArrayList bitlockerAttributes = AllComputersListener.this.getBitLockerAttributes();
		      ArrayList objectIds = AllComputersListener.this.getObjIdList();
		      // queueRegID is set here, before MultiDCHandler.execute and runMultiDCSync use it
		      // below, and before stop or updateResult can act on it.
		      AllComputersListener.this.queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, AllComputersListener.this.getTableColumns());
		      AllComputersListener.this.resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(AllComputersListener.this.resultTableName);
		     
		      ArrayList clist = new ArrayList();
		      
		      // With no domains the loops below do nothing, and domainName is cleared rather than
		      // keeping a value from an earlier run.
		      if (this.reportDomains.isEmpty()) {
		    	  AllComputersListener.this.domainName = null;		          
		      }
		      ArrayList taskList = new ArrayList();
		      // Gathers every domain's containers into clist for the exclusion lookup. In
		      // bitlocker mode it also prepares one task per domain that searches from that
		      // domain's default naming context.
		      for (Enumeration e = this.reportDomains.keys(); e.hasMoreElements();) {
		    	  AllComputersListener.this.domainName = (String) e.nextElement();
		          ReportDomain reportDomain = (ReportDomain) this.reportDomains.get(AllComputersListener.this.domainName);
		          ArrayList containerList = reportDomain.getContainerList();
		          if(this.isBitlocker){
		        	  String dn = DomainUtil.getDefaultNamingContext(AllComputersListener.this.domainName);
		        	  BitlockerAction task = new BitlockerAction(AllComputersListener.this.domainName, loginId, dn, bitlockerAttributes, listener);
		        	  taskList.add(task);
		        	  
		          }
		          clist.addAll(containerList);	          	          
		      }
		      // Flattens the per-domain delegated OU maps into one map. The map stays null when
		      // there are no delegated OUs, and a later domain's entry replaces an earlier one
		      // with the same key.
		      HashMap delegatedOUMap=null;
		      if(delegatedDomainOUMap!=null){
		    	  Set<String> keySet = delegatedDomainOUMap.keySet();
		    	 
		    	 for(String domain : keySet){
		    		 if(delegatedOUMap==null)
		    			 delegatedOUMap = new HashMap();
		    			 if(delegatedDomainOUMap.get(domain)!=null){
		    				  delegatedOUMap.putAll((HashMap)delegatedDomainOUMap.get(domain));
		    			 }
		    	 }
		      }
		      // Maps each container DN to whether its child OUs are excluded; the per-container
		      // loop below reads it.
		      Hashtable excludeContainerHash = AllComputersListener.this.constructExcludeContainerHash(clist,domainVsExcludeChildOU,excludedOUList,delegatedOUMap);
		      if(this.isBitlocker){
		    	  // In bitlocker mode the multi-DC attribute search starts here, using the
		    	  // computer filter and this report's object class, but only if there are multi-DC
		    	  // attributes.
		    	  if (multiDCAttributes.size() > 0) {
			    	  MultiDCHandler.getInstance().execute(queueRegID, loginId, clist, this.dnDomainNameMap, multiDCAttributes, getSearchString(), objClass.getId(),excludeContainerHash);
		    	  }
			      // A SynchronousQueue holds no tasks, so each execute call either gets a thread
			      // or is rejected. With more than 100 domains the extra tasks are rejected and
			      // the inner catch logs them and counts them as done. The pool is shut down once
			      // all tasks are submitted.
			      ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 100, 10, TimeUnit.SECONDS,  
							  new SynchronousQueue<Runnable>());
				  
			      try {
			    	  // Set before the first submit. For example, five domains give a count of
			    	  // five, and each finished or rejected task takes one off.
			    	  pendingBitlocker.set(taskList.size());
			    	  for(int i=0;i<taskList.size();i++){
			    		  try{
			    			  Runnable task = (Runnable)taskList.get(i);
			    			  tpe.execute(task);
			    		  }
			    		  catch(Exception e){
			    			  e.printStackTrace();
			    			  bitlockerTaskDone();
			    		  }
			    	  }
			      }
			      catch(Exception e) {
			    	  e.printStackTrace();
			      }
			      // Shutdown does not wait; tasks already running carry on and report through
			      // bitlockerTaskDone.
			      tpe.shutdown();
			      
		      }
		      // Builds a second container list over all domains for runMultiDCSync. A failing
		      // domain is logged and the remaining domains are still added.
		      ArrayList list = new ArrayList();
		      for (Enumeration e = this.reportDomains.keys(); e.hasMoreElements();) {
			      try {
		    	  AllComputersListener.this.domainName = (String) e.nextElement();
		          ReportDomain reportDomain = (ReportDomain) this.reportDomains.get(AllComputersListener.this.domainName);
		          ArrayList containerList = reportDomain.getContainerList();
		          list.addAll(containerList);
			      }
			      catch(Exception ex){
			    	  ex.printStackTrace();
			      }
		      }
		      // execute does not block, so any bitlocker tasks submitted above run alongside this
		      // sync.
		      AllComputersListener.this.runMultiDCSync(multiDCAttributes, list, this.dnDomainNameMap, objectIds, this.reportDomains);

		      
		      list = new ArrayList();
		      // For each domain, every container is queried on the first DC with status 0. An
		      // exception in one domain is caught at the end of that domain so later domains still
		      // run.
		      for (Enumeration e = this.reportDomains.keys(); e.hasMoreElements();) {
			      
		    	  try {
		    	  	 AllComputersListener.this.domainName = (String) e.nextElement();
				     // Connection settings for this domain and login, passed to every doAction
				     // call for the domain.
				     Properties domainDetails = HDTDomainHandler.getConfiguredValues(AllComputersListener.this.domainName, this.loginId);
					 ReportDomain reportDomain = (ReportDomain) this.reportDomains.get(AllComputersListener.this.domainName); 
					 
				 	ArrayList containerList = reportDomain.getContainerList();
				 	
				 	list.addAll(containerList);
				 	AbstractListener.reportLogger.log(Level.INFO, "containerList: "+containerList.size());
				 	AllComputersListener.this.getDomainContainers(containerList, this.dnDomainNameMap);
				 	
				 	for (int i = 0; i < containerList.size(); i++) {
						String dn = (String) containerList.get(i);
						 Boolean isExcludeChildOU = Boolean.FALSE;
						 // A DN missing from the hash, or a null hash, is queried with child OUs
						 // included.
						 if(excludeContainerHash != null && excludeContainerHash.containsKey(dn)){
							 isExcludeChildOU = (Boolean)excludeContainerHash.get(dn);
				          }
				          this.listener.setIsExcludeChildOU(isExcludeChildOU);
				          this.listener.setDomainName(AllComputersListener.this.domainName);
				          ArrayList dcList = reportDomain.getDCList();
				          // error stays true until a DC query succeeds. errStr is declared outside
				          // the DC loop, so a skipped DC that follows a failed one still sees the
				          // last error text.
				          boolean error = true;
				          String errStr = null;
				          Hashtable domainProps = new Hashtable();
				          domainProps.put(AllComputersListener.this.domainName, dcList);
				 
				 // Example: with DCs A and B both at status 0, a failure on A with 8007203a moves
				 // on to B; if B succeeds, error becomes false and the loop stops. A DC with any
				 // other status is skipped without clearing the error.
				 for (int j = 0; j < dcList.size(); ++j) {
							Hashtable hash = (Hashtable) dcList.get(j);
							Integer status = (Integer) hash.get("status");
							 AllComputersListener.this.dcIndex = j;
							// Only DCs whose status entry is 0 are queried. A missing status entry
							// throws, which abandons the rest of this domain through the outer
							// catch.
							if (status.intValue() == 0) {
								 AllComputersListener.this.dcName = (String) hash.get("dcName");
								try {
								
									AllComputersListener.this.updateStatus(AllComputersListener.this.dcName);
									AllComputersListener.this.toBeExecutedAttributeList = this.attributeList;
									
									// With multiDC off, the DC is still marked as started and
									// completed, but nothing is queried.
									if (this.multiDC) {
										 AllComputersListener.this.doAction(domainDetails, dn, AllComputersListener.this.dcName, this.attributeList, this.listener);
									}
									 AllComputersListener.this.updateCompletionStatus();
									
									error = false;
							        } catch (LocalizedException exc) {
							        	exc.printStackTrace();
							        	 // The message is built through the report bundle. Errors
							        	 // are stored in errorList keyed by DC name, so a later
							        	 // failure on the same DC replaces the earlier one.
							        	 errStr = AbstractListener.rb.getString("client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain") + " " + AllComputersListener.this.domainName + ". " + exc.getMessage(AbstractListener.rb);
							        	 System.out.println("LocalizedException: - " + exc.getMessage(AbstractListener.rb));
							        	 Hashtable errors = new Hashtable();
							        	 errors.put("INPUT_NAME", AllComputersListener.this.dcName);
							      		 errors.put("ERROR_MESSAGE", errStr);
							      		 AllComputersListener.this.errorList.put(AllComputersListener.this.dcName,errors);
							        	 AllComputersListener.this.updateErrorStatus(errors);
											AllComputersListener.this.updateMultiDCStatus(AllComputersListener.this.domainName,AllComputersListener.this.dcName,"icn-dc-error", null);
							        } catch (Exception ex) {
							      	  ex.printStackTrace();
							        	 errStr = AbstractListener.rb.getString("client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain") + " " + AllComputersListener.this.domainName + ". " + ex.getMessage();
							        	 Hashtable errors = new Hashtable();
							        	 errors.put("INPUT_NAME", AllComputersListener.this.dcName);
							      		 errors.put("ERROR_MESSAGE", errStr);
							      		 AllComputersListener.this.errorList.put(AllComputersListener.this.dcName,errors);
							        	 AllComputersListener.this.updateErrorStatus(errors);
											AllComputersListener.this.updateMultiDCStatus(AllComputersListener.this.domainName,AllComputersListener.this.dcName,"icn-dc-error", null);
							        }
								status = new Integer(1);
								 // Reset after each queried DC, whether the query succeeded or
								 // failed.
								 AllComputersListener.this.updatedCount = 0;
								
							}

							// move on to the next DC only when the server was not operational (8007203a)
							if (!error || error && errStr != null && !errStr.contains("8007203a")) {
								 break;
							}
						 }if(error)
			  {
				 // Every DC failed or was skipped: the last error is stored (null if no DC was
				 // tried) and this domain's remaining containers are not queried.
				 AllComputersListener. this.errorMessage = errStr;
			 break;
		}

			 	}
				  }
		    	  catch(Exception exp){
		    		  exp.printStackTrace();
		    	  }
		 }
		 	// Reached only after every domain's containers have been queried.
		 	AllComputersListener.this.waitForCompletionAndProcessMultiDCSync();
			AllComputersListener.this.completedAction();
			AllComputersListener.this.totalCount = 0;
			  	  
		 }
		    
		    
		    
		}
	  /**
	   * Acts as its own NativeListener: ADHandler pushes each found computer to addRow. addRow
	   * writes under this task's private queue registration, not the outer queueRegID.
	   */
	  private class BitlockerAction implements Runnable,NativeListener{
		  private String domainName = null;
			private NativeListener listener = null;
			private Long loginId = null;
			private String dn = null;
			private ArrayList attributeList = null;
			private Boolean excludeChildOU = false;
			private boolean continueAction = false;
			private final long threshold = 50000;
			private ArrayList attributeLists = null;
			private Long queueRegID = null;
			/**
			 * Searches for bitlocker-enabled computers under distinguishedName; run passes this
			 * task as the listener.
			 */
			public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
			    ADHandler.getBitlockerEnabledComputers(domainName, loginId, distinguishedName, attributeList, listener);
			  }
			/**
			 * Posts and deregisters the queue, then counts this task as done, setting the outer
			 * flag once every task has finished, even when the search failed.
			 */
			public void completedActionBitLocker(){
				 this.endQueue();
				bitlockerTaskDone();
			}
			/**
			 * Flushes the rows held for this task's queueRegID and then releases that
			 * registration. run reaches this method only through completedActionBitLocker.
			 */
			public void endQueue() {
				this.postNativeData();
				this.deRegister();
			}
			  private void postNativeData() {
			        QueueHandler.getInstance().postNativeData(queueRegID);
			  }
			  private void deRegister() {
			        QueueHandler.getInstance().deRegister(queueRegID);
			  }
			  /**
			   * Each row starts with the escaped GUID and adds one delimited column for each entry
			   * in attributeLists, which run loads before the search starts. Example: with
			   * attributes objectguid, name and bitlockerstatus, where name is [PC1] and
			   * bitlockerstatus has any value, the row is the escaped guid, escaped PC1 and
			   * escaped ENABLED joined by the delimiter.
			   */
			  public void addRow(Properties prop) {
			        try {
			           
			            Hashtable tableRowMap = new Hashtable();
			            String guid = MultiDCUtil.getGuid(prop);
			           
			            final StringBuilder tableString = new StringBuilder(EscapeUtil.getEscapedQuotedString(guid));
			            // Results without a GUID are dropped, because the GUID is the row key.
			            if (guid == null) {
			                return;
			            }
			        
			            for (int i = 0; i < attributeLists.size(); i++) {
			                Hashtable h = (Hashtable)attributeLists.get(i);
			                String ldapName = (String)h.get("ATTRIB_LDAP_NAME");
			                String colName = (String)h.get("ATTRIB_COLUMN_NAME");
			                String value = "";
			       
			                ArrayList nativeValues = (ArrayList)prop.get(ldapName);
			                // objectguid is already the first column, so it is not repeated.
			                if (ldapName.equalsIgnoreCase("objectguid")) {
			                    continue;
			                }
			                // A missing or empty value becomes an escaped empty string, which
			                // keeps the column count fixed.
			                if (nativeValues != null && nativeValues.size() > 0) {
			                    try {
			                    	// Any present bitlockerstatus value is written as ENABLED;
			                    	// other attributes keep only their first value.
			                    	if(ldapName.equalsIgnoreCase("bitlockerstatus")){
			                    		value="ENABLED";
			                    	}else{
			                        value = (String)nativeValues.get(0);
			                    	}
			                    }
			                    catch (Exception e) {
			                        AbstractListener.reportLogger.log(Level.INFO, "Error in getting native properties of ResultProcessor : " + nativeValues);
			                    }
			                }
			                value = EscapeUtil.getEscapedQuotedString(value);
			                tableString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER).append(value);
			            }
			            Hashtable hash = new Hashtable();
			            hash.put(guid, tableString.toString());
			            // One row keyed by GUID, nested under the base table name, is sent per
			            // result to the queue for this report's object class.
			            tableRowMap.put(baseTableName, hash);
			            QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
			        }
			        catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			@Override
			public void setIsExcludeChildOU(Boolean excludeChildOU) {
				this.excludeChildOU = excludeChildOU;		
			}
			public void setNativeError(String domainName, Hashtable errorHash) {
			}
			public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
			}
			@Override
			public boolean isCompleted() {
				return this.continueAction;
			}
			public boolean isExcludeChildOU() {
				
				return this.excludeChildOU;
			}
			public boolean isReturnData() {
				return false;
			}
			@Override
			public void setDomainName(String defaultPrefredDomain) {
			}
			public boolean isDuplicateResultRow(Properties prop) {
				return false;
			}
			public BitlockerAction(String domainName2, Long loginId2,String dn, ArrayList attributeList, NativeListener listener2) {
				this.domainName=domainName2;
				this.loginId=loginId2;
				this.dn = dn;
				this.attributeList = attributeList;
			}
			@Override
			public void run() {
				  boolean err = true;
				  String errStr = "";
				  try {
					  // The report's attributes for the base table are narrowed by
					  // getNonMultiDCAttribsbitlocker. The same list sets the registered columns
					  // and the column order used by addRow.
					  attributeLists = MultiDCUtil.getNonMultiDCAttribsbitlocker(ReportAttributeHandler.getInstance().getAttributes(AllComputersListener.this.baseTableName, reportId));
				      queueRegID = QueueHandler.getInstance().registerForUpdate(AllComputersListener.this.getObjIdList(),MultiDCUtil.getMultiDCTableBitlockerColumn(attributeLists)) ;
				setDomainName(this.domainName);
				      this.doAction(this.domainName, this.loginId, dn, this.attributeList, this);
				      err = false;
				      
				  } catch (LocalizedException excep) {
				        	  errStr = AbstractListener.rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain") + " " + this.domainName + ". " + excep.getMessage(AbstractListener.rb);
				          } catch (Exception e) {
				      	  e.printStackTrace();
				          }
			
				completedActionBitLocker();
				
			}
			  
	  }
	  
	
	  /**
	   * Polls every 30 ms until MultiDCHandler reports queueRegID complete and, when isBitlocker
	   * is set, isCompletedBitlocker is true. While the multi-DC work runs, each pass refreshes
	   * the other-DC count; once that work is done, the loop only sleeps while it waits for the
	   * bitlocker tasks. Afterwards the DC status and errors are updated and the process is
	   * finished.
	   */
	  protected void updateResult()
	    {
		  boolean result = MultiDCHandler.getInstance().isCompleted(queueRegID);
	    	  while(!(result) || (!(isCompletedBitlocker) && isBitlocker) )   {
	      try {
	      if(result) {
	    	  Thread.sleep(30L);
	    	  continue; 
	      }
	      updateOtherDCCount();
				Thread.sleep(30L);
	          result = MultiDCHandler.getInstance().isCompleted(queueRegID);
	      	  
	        } catch (Exception e) {
	      	  // A failed pass is logged and polling continues.
	      	  e.printStackTrace();
	        }
	      }
	     updateOtherDCStatus();
	     updateDCErrorStatus();
	      MultiDCHandler.getInstance().finishProcess(queueRegID);
	    }
	
	/**
	 * Runs only for the admin login: each domain whose ouSelectedDomains flag is false gets a
	 * Computer base-table refresh check. For example, {a: false, b: true} checks only a, and any
	 * other login checks none.
	 */
	public void updateADObjectsCount() {
		Enumeration e = ouSelectedDomains.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			boolean flag = ((Boolean)ouSelectedDomains.get(key)).booleanValue();
			if (! loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || flag) {
				continue;
			}
			DomainHandler.checkForBaseTableRefresh(key, loginId, new String[]{"Computer"}, false);
		}
	}
	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
		executeTask(containerList, dnDomainNameMap, null , null, reportFilterConfig) ;		
	}

	/**
	 * Scheduled path: records a report generation, syncs attributes from the filter config and
	 * runs a non-bitlocker Action. It then blocks the caller, polling isCompleted every 200 ms,
	 * before marking the generation with status 1. If an exception is thrown, it is logged and the
	 * generation is not updated.
	 */
	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)
	{
	     multiDC = true;
	    try {
	    	reportLogger.log(Level.INFO,"Execute Task Started ");
	    	loginId = reportFilterConfig.getLoginId(); 
	        // Cleared before the Action starts, so the wait below cannot end on a value left over
	        // from a previous run.
	        isCompleted = false;
	        String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
	        getDescription(new Object[] {schedulerDomains});
	        
	        generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId,reportFilterConfig.getGenerationType());
	        Hashtable reportDomains = getReportDomains(loginId, containerList,dnDomainNameMap);
	        ArrayList attrList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
	        Action action = new Action(loginId, reportDomains, attrList, this, dnDomainNameMap, multiDC,excludedOUList, domainVsExcludeChildOU);
	        action.start();
	        while (!isCompleted) {
	      	  try {
						Thread.sleep(200);
	        } catch (Exception e) {
	      	  e.printStackTrace();
	        }
	        }
	        ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
	        reportLogger.log(Level.INFO,"Execute Task Completed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Web entry point: reads the login from the session and the container, domain and exclusion
	 * details from the containerDetails request attribute. It then starts an Action and returns
	 * without waiting for it.
	 */
	@Override
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
		
		HttpSession session = request.getSession();
	    Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	    try {
	    	checkAttributeList(attributeList);
	    	request.setAttribute("multiDC",true);

	    	HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
	    	Hashtable domainVsExcludeChildOU = (Hashtable) containerDetails.get("domainVsExcludeChildOU");
	    	Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
	    	Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
	    	Hashtable excludedOUList = (Hashtable) containerDetails.get("excludedOUList");
	    	ArrayList containerList = (ArrayList) containerDetails.get("containerList");
	    	ArrayList domains = (ArrayList) containerDetails.get("domains");	    	
	    	
	    	Hashtable reportDomains = getReportDomains(loginId, containerList,dnDomainNameMap);
	    	String reportDomain = getReportDomains(domains);
	    	    getDescription(new Object[] {reportDomain});

	        statusController.init(reportDomains);
	        statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
	        // bitlockerstatus is removed from the caller's list, so the computer search does not
	        // request it. The bitlocker tasks take their attributes from getBitLockerAttributes
	        // instead.
	        if(attributeList.contains("bitlockerstatus")){
	        	 isBitlocker=true;
	        	 attributeList.remove("bitlockerstatus");
	        	 Action action = new Action(loginId, reportDomains, attributeList, this, dnDomainNameMap, multiDC,excludedOUList, domainVsExcludeChildOU,isBitlocker);
	        	 action.start();
	        }
	        else{
	        	// Marks the bitlocker work as finished from the start, so no bitlocker tasks are
	        	// waited on.
	        	isCompletedBitlocker=true;
	        	 Action action = new Action(loginId, reportDomains, attributeList, this, dnDomainNameMap, multiDC,excludedOUList, domainVsExcludeChildOU);
	        	 action.start();
	        }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
