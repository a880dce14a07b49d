/*
 * Runs a configured action through a fixed pipeline: a builder bean made from the action input, an
 * executor bean built on that builder, and a parser bean built on the executor and the action's
 * result holder. Each entry point calls execute and then parse, and most then run child event
 * actions through APFEventEngine when the action has an event-to-action id. The paged variants
 * repeat execute and parse in a do-while loop for as long as the executor reports another page.
 * The retry flag from the action result is given to the builder and to the first execution only.
 * The quick variants take their URL and parser settings from a caller-supplied JSON object
 * instead.
 */
package com.calvodex.wsmfw.apf.acf.core;

import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFExecutionService
{
	private static final Logger LOGGER = Logger.getLogger(APFExecutionService.class.getName());

	/**
	 * Single request path: one execute and one parse, with no check of hasNext, so only the first
	 * page or response is handled.
	 */
	public static void fetchObject(APFActionBean action) throws Exception
	{
		// The retry flag is read twice, once here for the builder and once for execute, and both
		// reads come from the same action result.
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput())
				.build(action.getActionResult().getIsRetried());
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, action.getActionResult())
				.build();
		// Parse is called after execute on the executor the parser was built with, so swapping
		// these two steps would parse before any request has run.
		actionExecutorBean.execute(action.getActionResult().getIsRetried());
		actionParserBean.parse();
		// Child actions are started only when the action is linked to an event through an
		// event-to-action id; with a null id the method ends after parsing.
		if (action.getEventVsActionId() != null)
		{
			LOGGER.log(Level.FINE,
					"Child actions execution is started for fetchObject:: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
					new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
							action.getExecutableEventGroupId(), action.getDFSRefName(),
							action.getActionInput().getRefId() });
			APFEventEngine.executeChildEventActions(action, null, true);
			LOGGER.log(Level.FINE,
					"Child actions execution is completed for fetchObject :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
					new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
							action.getExecutableEventGroupId(), action.getDFSRefName(),
							action.getActionInput().getRefId() });
		}
	}

	/**
	 * Fetches every page: a do-while loop means at least one execution happens even when the
	 * executor has nothing further, and each page is parsed and followed by its own child action
	 * run.
	 */
	public static void fetchObjects(APFActionBean action) throws Exception
	{
		APFActionResult actionResult = action.getActionResult();
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput())
				.build(actionResult.getIsRetried());
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build();
		if (actionResult.getIsRetried())
		{
			// The retry flag is true only on the first pass and is reset after the first execute.
			// For example, a retried action spanning three pages calls execute(true),
			// execute(false) and then execute(false).
			boolean retryFlag = actionResult.getIsRetried();
			do
			{
				actionExecutorBean.execute(retryFlag);
				retryFlag = false;
				actionParserBean.parse();
				if (action.getEventVsActionId() != null)
				{
					LOGGER.log(Level.FINE,
							"Child actions execution is started for fetchObjects:: [{0} ,{1} ,{2}], with reference :: {3} and action trigger {4}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId() });
					APFEventEngine.executeChildEventActions(action, null, true);
					LOGGER.log(Level.FINE,
							"Child actions execution is completed for fetchObjects :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId() });
				}
			}
			while (actionExecutorBean.hasNext());
		}
		else
		{
			// Same loop as the retried branch, except that execute always gets false; its start
			// log message has four placeholders, while the completion message has five.
			do
			{
				actionExecutorBean.execute(false);
				actionParserBean.parse();
				if (action.getEventVsActionId() != null)
				{
					LOGGER.log(Level.FINE,
							"Child actions execution is started for :: [{0} ,{1} ,{2}], with reference :: {3}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName() });
					APFEventEngine.executeChildEventActions(action, null, true);
					LOGGER.log(Level.FINE,
							"Child actions execution is completed for fetchObjects :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId() });
				}
			}
			while (actionExecutorBean.hasNext());
		}
	}

	/**
	 * Differs from the other single-request paths in that the builder bean is handed to the
	 * executor without a build call, so no retry flag reaches the builder; only execute sees it.
	 */
	public static void fetchDBObject(APFActionBean action) throws Exception
	{
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput());
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, action.getActionResult())
				.build();
		actionExecutorBean.execute(action.getActionResult().getIsRetried());
		actionParserBean.parse();
		if (action.getEventVsActionId() != null)
		{
			LOGGER.log(Level.FINE,
					"Child actions execution is started for fetchDBObject :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
					new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
							action.getExecutableEventGroupId(), action.getDFSRefName(),
							action.getActionInput().getRefId() });
			APFEventEngine.executeChildEventActions(action, null, true);
			LOGGER.log(Level.FINE,
					"Child actions execution is completed for fetchDBObject :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
					new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
							action.getExecutableEventGroupId(), action.getDFSRefName(),
							action.getActionInput().getRefId() });
		}
	}

	/**
	 * Follows the same single execute, parse and child-action sequence as fetchObject, with its
	 * own log messages.
	 */
	public static void createObject(APFActionBean action) throws Exception
	{
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput())
				.build(action.getActionResult().getIsRetried());
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, action.getActionResult())
				.build();
		actionExecutorBean.execute(action.getActionResult().getIsRetried());
		actionParserBean.parse();
		if (action.getEventVsActionId() != null)
		{
			LOGGER.log(Level.FINE,
					"Child actions execution is started for createObject :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
					new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
							action.getExecutableEventGroupId(), action.getDFSRefName(),
							action.getActionInput().getRefId() });
			APFEventEngine.executeChildEventActions(action, null, true);
			LOGGER.log(Level.FINE,
					"Child actions execution is completed for createObject :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
					new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
							action.getExecutableEventGroupId(), action.getDFSRefName(),
							action.getActionInput().getRefId() });
		}
	}

	/**
	 * Runs a request whose URL values and parser values come from actionValues instead of the
	 * builder's own setup, and pages through all results without starting any child actions.
	 */
	public static void quickCallbackAction(APFActionBean action, JSONObject actionValues) throws Exception
	{
		// Both CALLBACK_CLASS_NAME and CALLBACK_METHOD_NAME must be present in PARSER_VALUES;
		// otherwise the method fails before any request is built.
		JSONObject parserValues = actionValues.getJSONObject("PARSER_VALUES");
		if (parserValues.getString("CALLBACK_CLASS_NAME") != null
				&& parserValues.getString("CALLBACK_METHOD_NAME") != null)
		{
			APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput())
					.build(actionValues.getJSONObject("URL_VALUES"));
			APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
			APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, action.getActionResult())
					.build(actionValues.getJSONObject("PARSER_VALUES"));
			// Execution here always passes false, so the action result's retry state is ignored on
			// this path.
			actionExecutorBean.execute(false);
			actionParserBean.parse();
			// Further pages are fetched only when the first response reports more. The next-token
			// request structure is read from PARSER_VALUES.STRUCTURES and set on the executor
			// before the follow-up requests.
			if (actionExecutorBean.hasNext())
			{
				String nextTokenRequestStructure = actionValues.getJSONObject("PARSER_VALUES").getJSONObject("STRUCTURES").getString("NEXT_TOKEN_REQUEST_STRUCTURE");
				actionExecutorBean.setNextTokenStructure(nextTokenRequestStructure);
				// A plain while loop is used here because the first page was already handled
				// above; each pass fetches and parses one more page.
				while(actionExecutorBean.hasNext())
				{
					actionExecutorBean.execute(false);
					actionParserBean.parse();
				}
			}
		}
		else
		{
			throw new NullPointerException("callback class or method name not found for quick callback action execution");
		}
	}

	/**
	 * Single request built from the supplied URL_VALUES and PARSER_VALUES; unlike
	 * quickCallbackAction, it passes the action's retry flag to execute and does not check for
	 * more pages.
	 */
	public static JSONObject quickAction(APFActionBean action, JSONObject actionValues) throws Exception
	{
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput())
				.build(actionValues.getJSONObject("URL_VALUES"));
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, action.getActionResult())
				.build(actionValues.getJSONObject("PARSER_VALUES"));
		actionExecutorBean.execute(action.getActionResult().getIsRetried());
		actionParserBean.parse();
		// The cast throws ClassCastException if parsing left something other than a JSONObject in
		// the action result, and a null result is returned as null.
		return (JSONObject) action.getActionResult().getResult();
	}

	/**
	 * Follows the same flow as fetchObjects, including the retry flag that is reset after the
	 * first pass and a child action run for each page.
	 */
	@Deprecated
	public static void fetchObjectsWithAuthUpdation(APFActionBean action) throws Exception
	{
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput())
				.build(action.getActionResult().getIsRetried());
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, action.getActionResult())
				.build();
		if (action.getActionResult().getIsRetried())
		{
			boolean retryFlag = action.getActionResult().getIsRetried();
			do
			{
				actionExecutorBean.execute(retryFlag);
				retryFlag = false;
				actionParserBean.parse();
				if (action.getEventVsActionId() != null)
				{
					LOGGER.log(Level.FINE,
							"Child actions execution is started for fetchObjectsWithAuthUpdation:: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId() });
					APFEventEngine.executeChildEventActions(action, null, true);
					LOGGER.log(Level.FINE,
							"Child actions execution is completed for fetchObjectsWithAuthUpdation:: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId() });
				}
			}
			while (actionExecutorBean.hasNext());
		}
		else
		{
			do
			{
				actionExecutorBean.execute(false);
				actionParserBean.parse();
				if (action.getEventVsActionId() != null)
				{
					LOGGER.log(Level.FINE,
							"Child actions execution is started for fetchObjectsWithAuthUpdation:: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId() });
					APFEventEngine.executeChildEventActions(action, null, true);
					LOGGER.log(Level.FINE,
							"Child actions execution is completed for fetchObjectsWithAuthUpdation :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId() });
				}
			}
			while (actionExecutorBean.hasNext());
		}
	}

	/**
	 * Paged like fetchObjects, but before each child action run the parsed result is wrapped under
	 * a "BULK" key in the shared action result.
	 */
	public static void executeReferenceAction(APFActionBean action) throws Exception
	{
		APFActionResult actionResult = action.getActionResult();
		APFActionBuilderBean actionBuilderBean = new APFActionBuilderBean(action.getActionInput())
				.build(action.getActionResult().getIsRetried());
		APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
		APFActionParserBean actionParserBean = new APFActionParserBean(actionExecutorBean, action.getActionResult())
				.build();
		// The log messages in this method also record the retry state, and that value is read
		// again at logging time from the action result.
		if (action.getActionResult().getIsRetried())
		{
			boolean retryFlag = action.getActionResult().getIsRetried();
			do
			{
				actionExecutorBean.execute(retryFlag);
				retryFlag = false;
				actionParserBean.parse();
				if (action.getEventVsActionId() != null)
				{
					LOGGER.log(Level.FINE,
							"Child actions execution is started for executeReferenceAction:: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4} is Retired {5}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId(), action.getActionResult().getIsRetried() });
					// The current result is replaced with a new object holding it under "BULK".
					// For example, a parsed result of [a, b] becomes {"BULK": [a, b]} before child
					// actions run, so those child actions see the wrapped form.
					actionResult.setResult(new JSONObject().put("BULK", actionResult.getResult()));
					APFEventEngine.executeChildEventActions(action, null, true);
					LOGGER.log(Level.FINE,
							"Child actions execution is completed for executeReferenceAction :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4} is Retired {5}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId(), action.getActionResult().getIsRetried() });
				}
			}
			while (actionExecutorBean.hasNext());
		}
		else
		{
			do
			{
				actionExecutorBean.execute(false);
				actionParserBean.parse();
				if (action.getEventVsActionId() != null)
				{
					LOGGER.log(Level.FINE,
							"Child actions execution is started for executeReferenceAction:: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4} is Retried {5}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId(), action.getActionResult().getIsRetried() });
					// The same wrapping is done on each page; because the wrap happens after
					// parse, each page's wrapper holds whatever parse left in the result for that
					// page.
					actionResult.setResult(new JSONObject().put("BULK", actionResult.getResult()));
					APFEventEngine.executeChildEventActions(action, null, true);
					LOGGER.log(Level.FINE,
							"Child actions execution is completed for executeReferenceAction :: [{0} ,{1} ,{2}], with action reference :: {3} and action trigger {4} is Retried {5}",
							new Object[] { action.getExecutableActionId(), action.getExecutableActionGroupId(),
									action.getExecutableEventGroupId(), action.getDFSRefName(),
									action.getActionInput().getRefId(), action.getActionResult().getIsRetried() });
				}
			}
			while (actionExecutorBean.hasNext());
		}
	}

}
