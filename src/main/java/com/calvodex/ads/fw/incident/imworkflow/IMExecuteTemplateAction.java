/*
 * Runs one execution of a workflow template as a Runnable, starting at the template's first block
 * or at a resumed block and following links from block to block. Each block gets an input map
 * built from its entry in inputDetails, plus the shared properties, status and per-block execution
 * counts carried over from earlier blocks. After a block runs, its status, or its statusInternal
 * when present, picks the outgoing link. The loop stops when no next block is found, a block
 * passes the execution limit, a block reports scheduled or requestRaised, an exception is thrown,
 * or interruptExecution has been called. It then audits the outcome, runs the callbacks, records
 * playbook history and removes itself from IMExecutionHandler.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.core.PlaybookRecommendationEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IMExecuteTemplateAction implements Runnable {
	
	protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private Long executionId = null;
	private Boolean isCompleted;
	private boolean isInterrupted;
	private Long currentBlockId;
	private HashMap inputDetails;
	private IMDataTemplate imDataTemplate;
	/**
	 * When set, run starts at this block instead of the template's first block.
	 */
	private Long resumedBlockId;
	/**
	 * Each callback's postProcess runs once, after the completion audit.
	 */
	private IMCallBackInterface[] imCallBackArr;
	private Boolean isEnhancedFlow = false;
	/**
	 * When non-null, playbook execution history is updated at the end of run.
	 */
	private Long alertProfileID;

	/**
	 * Every other constructor delegates here, so every instance has its template loaded through
	 * init before run reads its blocks and links.
	 */
	public IMExecuteTemplateAction(Long templateId, Long executionId, HashMap inputDetails) {
		this.executionId = executionId;
		this.isCompleted = false;
		this.isInterrupted = false;
		this.inputDetails = inputDetails;
		this.imDataTemplate = new IMDataTemplate();
		imDataTemplate.init(templateId);
	}

	public IMExecuteTemplateAction(Long resumedBlockId, Long templateId, Long executionId, HashMap inputDetails, Long alertProfileID) {
		this(templateId, executionId, inputDetails);
		this.resumedBlockId = resumedBlockId;
		this.alertProfileID = alertProfileID;
	}

	public IMExecuteTemplateAction(Long resumedBlockId, Long templateId, Long executionId, HashMap inputDetails) {
		this(templateId, executionId, inputDetails);
		this.resumedBlockId = resumedBlockId;
	}

	public IMExecuteTemplateAction(Long templateId, Long executionId, HashMap inputDetails, IMCallBackInterface[] imCallBackArr, Long alertProfileID) {
		this(templateId, executionId, inputDetails);
		this.imCallBackArr = imCallBackArr;
		this.alertProfileID = alertProfileID;
	}

	public IMExecuteTemplateAction(Long resumedBlockId, Long templateId, Long executionId, HashMap inputDetails, IMCallBackInterface[] imCallBackArr) {
		this(resumedBlockId, templateId, executionId, inputDetails);
		this.imCallBackArr = imCallBackArr;
	}
	
	
	@Override
	public void run() {
		ArrayList<IMDLink> imDataLinkList = this.imDataTemplate.getDLinkList();
		ArrayList<IMDBlock> imDataBlockList = this.imDataTemplate.getDBlockList();
		// The first block is always looked up, even when a resumed block then replaces it.
		IMDBlock imDBlock = IMUtil.getFirstBlockForExecution(imDataBlockList, imDataLinkList);
		if (this.resumedBlockId != null) {
			imDBlock = IMUtil.getDataBlock(this.resumedBlockId, imDataBlockList);
		}
		String prevBlockName = null;
		Properties statusProps = new Properties();
		// Status starts empty, so the first decision block sees an empty status and
		// statusInternal.
		String status = new String();
		String statusMessage = new String("ads.incident_workflow.exec_status.completed_successfully");
		// Completion code 2 and the success message stay unless a later branch replaces them.
		int completionStatus = 2;
		Properties sharedProps = new Properties();
		// Maps each block id, as a string, to its execution count; a map carried in a block's
		// input replaces it.
		Properties executionTimes = new Properties(); 
		
		while(!this.isCompleted) {
			if(!this.isInterrupted) {
				Boolean isDecision = false;
				this.currentBlockId = imDBlock.getDBlockId();
				try {
					HashMap inputJson = new HashMap();
					if(inputDetails.containsKey("isEnhancedFlow")) {
						this.isEnhancedFlow = (Boolean)(inputDetails.get("isEnhancedFlow"));
					}
					if(inputDetails.containsKey(this.currentBlockId.toString())) {
						// This is the map stored in inputDetails itself, not a copy, so the puts
						// below also write into inputDetails.
						inputJson = (HashMap)inputDetails.get(this.currentBlockId.toString());
					}
					
					// Only decision blocks, or every block in the enhanced flow, get the previous
					// block's name and status; statusInternal prefers the previous block's
					// statusInternal over its status.
					if(isDecisionBlock(imDBlock) || this.isEnhancedFlow) {
						inputJson.put("prevBlockName", prevBlockName);
						inputJson.put("executionId", this.executionId);
						String statusInternal = (statusProps.get("statusInternal") != null)?(String)statusProps.get("statusInternal"):status;
						inputJson.put("statusInternal", statusInternal);
						inputJson.put("status", status);
						isDecision = true;
					}
					inputJson.put("sharedProps", sharedProps);

					// Restore the block's execution count carried in the input
					if(inputJson.containsKey("executionTimes") && inputJson.get("executionTimes") != null) {
						executionTimes = (Properties)inputJson.get("executionTimes");
						String currentBlockIdString = this.currentBlockId.toString();
						if(executionTimes.containsKey(currentBlockIdString)) {
							imDBlock.setExecutionTimes(new AtomicInteger((int)(executionTimes.get(currentBlockIdString))));
						}
					}
					
					// Counts this visit and stores the value incrementTimes returns under the
					// block id, so the next block receives the updated counts.
					executionTimes.put(String.valueOf(this.currentBlockId),imDBlock.incrementTimes());
					inputJson.put("executionTimes", executionTimes);
					
					// With a limit of 5, the sixth visit to the same block ends the run with code
					// 8 and the block is not executed; statusProps then still holds the previous
					// block's result.
					if(imDBlock.getExecutionTimes() > IMUtil.getBlocksExecutionLimit())
					{
						this.isCompleted = true;
						completionStatus = 8;
						statusMessage = "ads.incident_workflow.exec_status.infinity";
					}
					else
					{
						statusProps = imDBlock.executeBlock(this.executionId,inputJson, this.imDataTemplate.getCreatedBy());
					}
					
					// A block may replace sharedProps in its input map; reading it back lets the
					// next block see the change.
					if(inputJson.get("sharedProps") !=null)
					{
						sharedProps = (Properties)inputJson.get("sharedProps");
					}
					if(statusProps.get("status") != null) {
						status = statusProps.getProperty("status");
						// prevBlockName is null only during the first pass, so a failure there
						// gives code 3 and a later failure gives code 5.
						if(status.equalsIgnoreCase("false") && prevBlockName == null) {
							// Failure status for first block
							completionStatus = 3;
						}
						else if(status.equalsIgnoreCase("false")) {
							completionStatus = 5;
						}
						else
						{
							// These two statuses leave the loop at once, before a next block is
							// chosen.
							if(status.equalsIgnoreCase("scheduled")) 
							{
								completionStatus = 7;  
								statusMessage = "ads.incident_workflow.exec_status.scheduled"; 
								break; 
							}
							else if(status.equalsIgnoreCase("requestRaised"))
							{	
								completionStatus = 9;
								statusMessage = "ads.incident_workflow.exec_status.raised"; 
								break; 
							}
						}
					}
					else 
					{
						// A result with no status counts as failure; code 8 from the limit check
						// is kept, any other code becomes 5.
						if(completionStatus == 8)
						{
							status = "false";
						}
						else 
						{
							status = "false";
							completionStatus = 5;
						}
					}
					// statusInternal overrides status both for choosing the link and for the next
					// decision block's input.
					if(statusProps.get("statusInternal") != null) {
						status = (String)statusProps.get("statusInternal");
					}
					LOGGER.log(Level.FINE,"Previous block :: " + this.currentBlockId + ", status :: " + status);
					prevBlockName = imDBlock.getDBlockName(); 
					imDBlock = getNextBlockForExecution(this.currentBlockId, status, isDecision, imDataBlockList, imDataLinkList);
					if(imDBlock == null && !this.isCompleted) {
						completionStatus = 3;
						this.isCompleted = true;
					}
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "",ex);
					completionStatus = 0;
					statusMessage=ex.getMessage();
					break;
				}
			}else{
				// The flag is checked only at the top of each pass, so a block that is running
				// when interruptExecution is called finishes first.
				completionStatus = 6;
				statusMessage = new String("ads.incident_workflow.exec_status.interrupted");
				break; 
			} 
		}
		
		// Every exit from the loop reaches these steps, because each stop uses break or sets
		// isCompleted.
		IMUtil.auditExecutionCompleted(this.executionId, completionStatus, statusMessage);
		if (imCallBackArr != null) {
			for (IMCallBackInterface imCallBackInterface : imCallBackArr) {
				imCallBackInterface.postProcess(executionId);
			}			
		}
		if (alertProfileID != null) {
			PlaybookRecommendationEngine.PlayBookDataManager.updatePlayBookExecutionHistory(alertProfileID, this.imDataTemplate.getTemplateId(), executionId);
		}
		// Removing the task here stops the handler from listing this execution for its template.
		IMExecutionHandler.getInstance().removeTask(this.imDataTemplate.getTemplateId(), this.executionId);
	}
	
	/**
	 * Chooses the block that follows currentBlockId. Example: with links A to B on condition true
	 * and A to C on condition false, status false from A returns C. Status other from A keeps C,
	 * the last link from A, as a fallback, which runs only if canExecuteDestBlock allows it. Every
	 * null return sets isCompleted first, which ends the loop in run.
	 */
	private IMDBlock getNextBlockForExecution(Long currentBlockId, String status, Boolean isDecision, ArrayList<IMDBlock>imDataBlockList, ArrayList<IMDLink> imDataLinkList) throws Exception {
		Long blockId = null;
		Boolean destBlockFound = false;
		Boolean blockFound = false;
		
		/**
		 * A link whose condition matches the status is taken at once;
		 * otherwise the last link from the current block is kept as a fallback.
		 */
		for(IMDLink imDLink : imDataLinkList) {
			Long sourceBlockId = imDLink.getSourceBlockId();
			if(sourceBlockId.equals(currentBlockId)) {
				// The comparison ignores case; a link with a null condition never matches and can
				// only serve as the fallback.
				if(status.equalsIgnoreCase(imDLink.getCondition())) {
					blockId = imDLink.getDestinationBlockId();
					blockFound = true;
					break;
				}
				else {
					blockId = imDLink.getDestinationBlockId();
					destBlockFound = true;
				}					
			}
		}
		if(blockId != null) {
			LOGGER.log(Level.FINE,"Next block :: " + blockId);
			for(IMDBlock imDBlock:imDataBlockList) {
				Long dBlockId = imDBlock.getDBlockId();
				if(blockId.equals(dBlockId)) {
					// A fallback destination runs only if it is a decision block the product allows
					if(blockFound || (destBlockFound && canExecuteDestBlock(imDBlock))) {
						return imDBlock;
					}
					else {
						this.isCompleted = true;
						return null;
					}
				}
			}
		}
		LOGGER.log(Level.FINE,"No linked block");
		this.isCompleted = true;
		return null;
	}
	
	/*
	 * Checks whether the block is marked as a decision block
	 */
	private Boolean isDecisionBlock(IMDBlock imDBlock) throws Exception
	{
		// The block definition is looked up by getBlockId, not by the data block id; a missing
		// IS_DECISION flag counts as false.
		JSONObject block = IMCacheManager.getInstance().getBlock(imDBlock.getBlockId());
		return block.optBoolean("IS_DECISION", false);
	}
	
	/**
	 * A non-decision block is always refused as a fallback; a decision block is allowed unless the
	 * product hook returns false, and a null answer means allow.
	 */
	private Boolean canExecuteDestBlock(IMDBlock imDBlock) throws Exception {
		JSONObject block = IMCacheManager.getInstance().getBlock(imDBlock.getBlockId());
		if(block.optBoolean("IS_DECISION", false)) {
			Object blockDecision = IMUtil.imWFInterface.implementProductCustomExecutionLogic("canExecuteDestBlock", block);
			if(blockDecision != null) {
				return (Boolean)blockDecision;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}
	
	public Boolean getIsCompleted()
	{
		return this.isCompleted;
	}
	
	/**
	 * Only sets the flag; run sees it at the start of its next pass.
	 */
	public void interruptExecution()
	{
		LOGGER.log(Level.FINE,"Interrupt execution called");
		this.isInterrupted = true;
	}
	
}
