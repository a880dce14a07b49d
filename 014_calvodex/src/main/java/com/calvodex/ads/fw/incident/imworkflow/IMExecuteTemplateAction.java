/*
 * Runs one execution of a workflow template as a Runnable: the constructor loads the template's
 * blocks and links, and run walks from a start block along links, executing each block with its
 * inputs. Each block's returned properties give a status string that picks the next link by its
 * condition. Decision blocks without explicit inputs get the previous block's name and status. The
 * loop ends when no next block is found, a block throws, or another thread calls
 * interruptExecution. The result is then audited and the task removes itself from
 * IMExecutionHandler.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IMExecuteTemplateAction implements Runnable {

	protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private Long executionId = null;
	private Boolean isCompleted;
	/**
	 * Set only by interruptExecution; checked after the loop to override the final status.
	 */
	private boolean isInterrupted;
	private Long currentBlockId;
	/**
	 * Keyed by block id as a string; each value is that block's own input map.
	 */
	private HashMap inputDetails;
	private IMDataTemplate imDataTemplate;

	public IMExecuteTemplateAction(Long templateId, Long executionId, HashMap inputDetails) {
		this.executionId = executionId;
		this.isCompleted = false;
		this.isInterrupted = false;
		this.inputDetails = inputDetails;
		this.imDataTemplate = new IMDataTemplate();
		this.imDataTemplate.init(templateId);
	}

	/**
	 * Start rule: a lone block is returned as is, a lone link gives its source, otherwise the
	 * first source in link order that is no link's destination. Example: links 5→7 and 7→9 give
	 * sources [5,7] and destinations [7,9], so 5 starts. If nothing qualifies the id stays -1 and
	 * the lookup searches for it.
	 */
	private IMDBlock getFirstBlockForExecution(ArrayList<IMDBlock> imDataBlockList, ArrayList<IMDLink> imDataLinkList) {

		Long firstBlockId = -1L;
		Hashtable blockIdBlockHash = new Hashtable();

		if(imDataBlockList.size() == 1) {
			return imDataBlockList.get(0);

		} else if(imDataLinkList.size() == 1) {
			firstBlockId = imDataLinkList.get(0).getSourceBlockId();			

		} else {
			ArrayList<Long> srcIdList = new ArrayList<Long>();
			ArrayList<Long> destIdList = new ArrayList<Long>();
			for(IMDLink imDLink : imDataLinkList) {
				srcIdList.add(imDLink.getSourceBlockId());
				destIdList.add(imDLink.getDestinationBlockId());
			}

			// The first block is a source that no link points to
			for(Long id : srcIdList) {
				if(!destIdList.contains(id)) {
					firstBlockId = id;
					break;
				}
			}
		}

		return getDataBlock(firstBlockId, imDataBlockList);
	}

	/**
	 * Linear search by data block id; null when no block matches.
	 */
	private IMDBlock getDataBlock(Long imDBlockId, ArrayList<IMDBlock> imDataBlockList) {

		for(IMDBlock imDBlock : imDataBlockList) {
			if(imDBlockId.equals(imDBlock.getDBlockId())) {
				return imDBlock;
			}
		}

		return null;
	}

	@Override
	public void run() {

		ArrayList<IMDLink> imDataLinkList = imDataTemplate.getDLinkList();
		ArrayList<IMDBlock> imDataBlockList = imDataTemplate.getDBlockList();

		IMDBlock imDBlock = getFirstBlockForExecution(imDataBlockList, imDataLinkList);

		String prevBlockName = null;

		Properties statusProps = new Properties();
		String status = new String();
		String statusMessage = new String("ads.incident_workflow.exec_status.completed_successfully");
		int completionStatus = IMWorkflowConstants.EXECUTIONSTATUS_SUCCESS;

		while(!isCompleted) {

			Boolean isDecision = false;
			currentBlockId = imDBlock.getDBlockId();

			try {
				HashMap inputJson = new HashMap();

				// Explicit inputs take priority, so a decision block given caller inputs gets no
				// previous-block values and isDecision stays false.
				if(inputDetails.containsKey(currentBlockId.toString())) {
					inputJson = (HashMap) inputDetails.get(currentBlockId.toString());

				} else if(isDecisionBlock(imDBlock)) {	//Inputs from previous blocks. ex:Decision Block, Workflow status
					inputJson.put("prevBlockName", prevBlockName);

					// statusProps still holds the previous block's result here; on the first pass
					// it is empty and status is an empty string.
					String statusInternal = (statusProps.get("statusInternal") != null) ? (String) statusProps.get("statusInternal") : status;
					inputJson.put("statusInternal", statusInternal);
					inputJson.put("status", status);
					isDecision = true;
				}

				statusProps = imDBlock.executeBlock(executionId, inputJson, imDataTemplate.getCreatedBy());

				// A missing status counts as "false"; either way the run is marked as having
				// errors but keeps going.
				if(statusProps.get("status") != null) {
					status = statusProps.getProperty("status");
					if(status.equalsIgnoreCase("false")) {
						completionStatus = IMWorkflowConstants.EXECUTIONSTATUS_COMPLETED_ERRORS;
					}
				} else {
					status = "false";
					completionStatus = IMWorkflowConstants.EXECUTIONSTATUS_COMPLETED_ERRORS;
				}
				// statusInternal, when present, replaces the status used for routing, after
				// completionStatus has already been set from the public status.
				if(statusProps.get("statusInternal") != null) {
					status = (String) statusProps.get("statusInternal");
				}
				LOGGER.log(Level.FINE, "Previous block :: " + currentBlockId + ", status :: " + status);

				prevBlockName = imDBlock.getDBlockName();
				imDBlock = getNextBlockForExecution(currentBlockId, status, isDecision, imDataBlockList, imDataLinkList);
				// A null block with isCompleted still false means a target was found but refused,
				// which counts as a failure; a plain end of the path sets isCompleted inside
				// getNextBlockForExecution.
				if(imDBlock == null && !isCompleted) {
					completionStatus = IMWorkflowConstants.EXECUTIONSTATUS_FAILED;
					isCompleted = true;
				}

			} catch(Exception ex) {
				LOGGER.log(Level.INFO, "Exception Occurred in template execution :: " + ex.getMessage());
				completionStatus = IMWorkflowConstants.EXECUTIONSTATUS_UNDEFINED;
				statusMessage = ex.getMessage();
				isCompleted = true;
			}
		}

		if(isInterrupted) {
			completionStatus = IMWorkflowConstants.EXECUTIONSTATUS_INTERRUPTED;
			statusMessage = new String("ads.incident_workflow.exec_status.interrupted");
		}

		IMUtil.auditExecutionCompleted(executionId, completionStatus, statusMessage);
		IMExecutionHandler.getInstance().removeTask(imDataTemplate.getTemplateId(), executionId);
	}

	/**
	 * The first link from the current block whose condition equals status, ignoring case, wins;
	 * otherwise the last outgoing link is kept as a fallback. Example: block 7 with "true"→8 and
	 * "false"→9 and status "false" picks 9. The fallback is followed only into a decision block.
	 * No outgoing link, or an unknown target id, ends the run normally.
	 */
	private IMDBlock getNextBlockForExecution(Long currentBlockId, String status, Boolean isDecision, ArrayList<IMDBlock> imDataBlockList, ArrayList<IMDLink> imDataLinkList) throws Exception{
		Long blockId = null;
		Boolean destBlockFound = false;
		Boolean blockFound = false;

		for(IMDLink imDLink : imDataLinkList) {
			Long sourceBlockId = imDLink.getSourceBlockId();

			if(sourceBlockId.equals(currentBlockId) && status.equalsIgnoreCase(imDLink.getCondition())) {
				blockId = imDLink.getDestinationBlockId();
				blockFound = true;
				break;

			} else if(sourceBlockId.equals(currentBlockId)) {
				blockId = imDLink.getDestinationBlockId();
				destBlockFound = true;
			}
		}

		if(blockId != null) {
			LOGGER.log(Level.FINE, "Next block :: " + blockId);

			for(IMDBlock imDBlock : imDataBlockList) {
				Long dBlockId = imDBlock.getDBlockId();

				if(blockId.equals(dBlockId)) {
					// A link without a matching condition is only followed into a decision block
					if(blockFound || (destBlockFound && isDecisionBlock(imDBlock))) {
						return imDBlock;
					}

					return null;
				}
			}
		}

		LOGGER.log(Level.FINE, "No linked block");
		isCompleted = true;
		return null;
	}

	/**
	 * Reads the IS_DECISION flag from the cached block definition looked up by getBlockId rather
	 * than the data block id; a missing flag means false.
	 */
	private Boolean isDecisionBlock(IMDBlock imDBlock) throws Exception {
		JSONObject block = IMCacheManager.getInstance().getBlock(imDBlock.getBlockId());
		return block.optBoolean("IS_DECISION", false);
	}

	public Boolean getIsCompleted() {
		return isCompleted;
	}

	/**
	 * The loop checks isCompleted only between blocks, so the running block finishes before the
	 * walk stops.
	 */
	public void interruptExecution() {
		LOGGER.log(Level.FINE, "Interrupt execution called");
		isCompleted = true;
		isInterrupted = true;
	}
}
