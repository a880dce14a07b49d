/*
 * Reads agent and tool definitions from an XML file once, at class initialization, and serves them
 * from static collections. loadXMLData builds each agent with its linked tools, then adds tools
 * that no agent links to. loadToolData builds every tool, and for default tools getFunctionTool
 * binds a reflected method on a new instance. Lookups return deep copies, so callers can set
 * parameter values without changing the cached tools. Any failure while loading empties all three
 * collections.
 */
package com.calvodex.aiagent.common.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.aiagent.common.agent.data.AIAgentData;
import com.calvodex.aiagent.common.prompt.util.PromptUtil;
import com.calvodex.aiagent.common.tools.constants.ParameterType;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.data.FunctionTool;
import com.calvodex.aiagent.common.tools.data.Tool;
import com.calvodex.aiagent.common.tools.data.ToolParameter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 *   Initializes agent data and tool data during server startup via xml file and holds them in
 *   corresponding Maps keyed by agent name and tool name.
 * </p>
 */
@SuppressWarnings("PMD.ArrayIsStoredDirectly")
public final class AgentDataLoader {



    private static final Logger LOGGER = Logger.getLogger(AgentDataLoader.class.getName());
    /**
     * Keyed by the raw AGENT_NAME value, which is not normalized the way tool names are.
     */
    private static final Map<String, AIAgentData> AGENT_DATA = new HashMap<>();
    /**
     * Keyed by the screaming-snake-case TOOL_NAME; a later tool with the same normalized name
     * replaces an earlier one.
     */
    private static final Map<String, Tool> TOOL_DATA = new HashMap<>();
    private static final String SERVER_HOME = System.getProperty("server.home");
    private static final String AGENT_TOOL_DATA_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "adsf" + File.separator + "ai_agent" + File.separator + "tool" + File.separator + "AITools.xml";
    /**
     * Gets each default tool's CLASS_NAME and is passed to WhitelistedReflectionHandler.forName
     * when that class is resolved.
     */
    public static final HashSet<String> SAFE_LIST = new HashSet<>();

    static {
        // Runs once, so the collections are filled before any static lookup can run.
        loadXMLData(AGENT_TOOL_DATA_PATH);
    }

    /**
     * Returns the list of tools for the given agent name.
     *
     * @param agentName the agent name
     * @return the tools list for the given agent
     */
    public static Tool[] getToolList(String agentName) {

        AIAgentData agentData = AGENT_DATA.get(agentName);

        // Unknown agents give an empty array, not null.
        if (agentData == null) {
            return new Tool[0];
        }

        // Each copy gets its own FunctionTool and parameter array but shares the bound instance
        // and Method, so setParamValues on it leaves the cached tool untouched.
        return agentData.getToolData().stream().filter(Objects::nonNull).map(Tool::deepCopy).toArray(Tool[]::new);
    }

    /**
     * Returns the individual tool corresponding to the given toolName.
     * @param toolName the toolName to look for in the list
     * @return the Tool object corresponding to the toolName
     */
    public static Tool getToolObject(String toolName) {
        Tool[] toolList = getToolList(new String[]{toolName});
        if(toolList.length>0){
            return toolList[0];
        }
        return null;
    }

    /**
     * Returns the list of tools corresponding to the given toolname list
     * @param toolNameList the tool name list to look for
     * @return the list of tools corresponding to the toolnames passed
     */
    public static Tool[] getToolList(String[] toolNameList) {

        List<Tool> toolList = new ArrayList<>();

        for(String toolName : toolNameList) {

            // Uses the same conversion as when keys were stored; unknown names are skipped, so the
            // result may be shorter than the input.
            Tool tool = TOOL_DATA.get(PromptUtil.toScreamingSnakeCase(toolName));

            if(tool != null) {
                toolList.add(tool.deepCopy());
            }

        }

        return toolList.toArray(new Tool[0]);
    }

    /**
     * Returns the agent class name for the given agent name.
     *
     * @param agentName the agent name
     * @return the class name of the given agent
     */
    public static String getAgentClassName(String agentName) {

        AIAgentData data = AGENT_DATA.get(agentName);

        if (data != null) {
            return data.getClassName();
        }

        return null;
    }

    private static Tool loadToolData(Row adsAiToolRow, DataObject dataObject) throws Exception {

        Tool tool = new Tool();

        tool.setName(PromptUtil.toScreamingSnakeCase(adsAiToolRow.getString("TOOL_NAME")));
        tool.setDescription(adsAiToolRow.getString("TOOL_DESCRIPTION"));
        tool.setAgentMetaNeeded(adsAiToolRow.getBoolean("IS_AGENT_META_NEEDED"));
        // A missing TOOL_TYPE means DEFAULT_TOOL; any other value must be an exact constant name,
        // or valueOf throws and the whole load is abandoned.
        tool.setToolType(adsAiToolRow.getString("TOOL_TYPE") != null ? ToolType.valueOf(adsAiToolRow.getString("TOOL_TYPE")) : ToolType.DEFAULT_TOOL);

        // Used without a null check, so every tool, of any type, needs a method row.
        Row adsAiToolMethodRow = dataObject.getRow("ADSAIToolMethod", new Criteria(Column.getColumn("ADSAIToolMethod", "TOOL_ID"), adsAiToolRow.get("TOOL_ID"), 0));

        Iterator<Row> adsAiToolMethodParamIter = dataObject.getRows("ADSAIToolMethodParam", new Criteria(Column.getColumn("ADSAIToolMethodParam", "METHOD_ID"), adsAiToolMethodRow.get("METHOD_ID"), 0));

        List<ToolParameter> paramList = new ArrayList<>();
        List<Class<?>> paramClassTypeList = new ArrayList<>();

        // Row order sets both the ToolParameter order and the reflected signature order, which
        // Tool.execute pairs by index.
        while (adsAiToolMethodParamIter.hasNext()) {

            Row adsAiToolMethodParamRow = adsAiToolMethodParamIter.next();

            ToolParameter param = new ToolParameter();
            param.setName(PromptUtil.toScreamingSnakeCase(adsAiToolMethodParamRow.getString("NAME")));
            param.setClassType(adsAiToolMethodParamRow.getString("DATA_TYPE"));
            param.setDescription(adsAiToolMethodParamRow.getString("DESCRIPTION"));
            param.setDefaultValue(adsAiToolMethodParamRow.getString("DEFAULT_VALUE"));
            param.setRequired(adsAiToolMethodParamRow.getBoolean("IS_REQUIRED"));

            paramList.add(param);

            // DATA_TYPE must name a ParameterType constant, e.g. STRING_ARRAY gives
            // "[Ljava.lang.String;" and so String[].class.
            Class<?> paramClass = Class.forName(ParameterType.fromClassName(param.getClassType()).getClassName());

            paramClassTypeList.add(paramClass);

        }

        FunctionTool toolFunction = new FunctionTool();
        // Appended last to match Tool.execute, which puts agentMetaData at
        // args[toolParams.length]; parameters (String, Long) plus this flag need a method (String,
        // Long, HashMap).
        if (tool.isAgentMetaNeeded()) {
            paramClassTypeList.add(Class.forName(HashMap.class.getName()));
        }

        // Other tool types keep an unbound FunctionTool; Tool.execute returns null for them
        // without invoking it.
        if (tool.getToolType().equals(ToolType.DEFAULT_TOOL)) {
            toolFunction = getFunctionTool(adsAiToolMethodRow, paramClassTypeList);

        }

        toolFunction.setParameters(paramList.toArray(new ToolParameter[0]));

        tool.setFunction(toolFunction);
        return tool;
    }

    /**
     * Helper method for getting function tool object
     * @param adsAiToolMethodRow tool method row
     * @param paramClassTypeList param class type
     * @return function tool object
     * @throws Exception thrown from other java module
     */
    private static FunctionTool getFunctionTool(Row adsAiToolMethodRow, List<Class<?>> paramClassTypeList) throws Exception {
        FunctionTool toolFunction = new FunctionTool();
        String functionName = adsAiToolMethodRow.getString("METHOD_NAME");
        String className = adsAiToolMethodRow.getString("CLASS_NAME");
        SAFE_LIST.add(className);
        // If either value is null, no instance is bound and Tool.execute throws a tool execution
        // failure.
        if (className != null && functionName != null) {
            WhitelistedReflectionHandler toolExecutionClassHandler = new WhitelistedReflectionHandler();
            Class<?> classObj = toolExecutionClassHandler.forName(className, SAFE_LIST);
            // Needs an accessible no-argument constructor; a new instance is made each time a tool
            // is loaded.
            Object instance = classObj.getDeclaredConstructor().newInstance();
            // getMethod matches only public methods with exactly these parameter types, so a
            // declared Map or long parameter is not found.
            Method method = classObj.getMethod(functionName, paramClassTypeList.toArray(new Class<?>[0]));

            toolFunction.setClassInstance(instance);
            toolFunction.setMethod(method);
        }
        return toolFunction;
    }

    /**
     * Tools that no ADSAIAgentVsTool row references are reachable only by name, never through an
     * agent.
     */
    private static void loadIndependentTools(DataObject dataObject) throws Exception{
        Iterator<Row> adsAiToolIter = dataObject.getRows("ADSAITool");
        while (adsAiToolIter.hasNext()) {
            Row adsAiToolRow = adsAiToolIter.next();

            Row adsAiVsToolRow =
                    dataObject.getRow("ADSAIAgentVsTool",
                            new Criteria(Column.getColumn("ADSAIAgentVsTool", "TOOL_ID"), adsAiToolRow.get("TOOL_ID"), 0));

            if(adsAiVsToolRow == null) {
                Tool tool = loadToolData(adsAiToolRow, dataObject);
                TOOL_DATA.put(tool.getName(), tool);
            }

        }
    }

    private static void loadXMLData(String xmlPath) {

        try {

            DataObject dataObject =  Xml2DoConverter.transform(xmlPath);

            // Sorted before the per-agent reads below, which fetch from this DataObject and so set
            // the order tools are added to each agent.
            dataObject.sortRows("ADSAIAgentVsTool", new SortColumn[]{new SortColumn(Column.getColumn("ADSAIAgentVsTool", "PRIORITY"), false)});

            Iterator<Row> adsAiAgentIter = dataObject.getRows("ADSAIAgent");

            while (adsAiAgentIter.hasNext()) {

                Row adsAiAgentRow = adsAiAgentIter.next();

                AIAgentData agentData = new AIAgentData(adsAiAgentRow.getString("AGENT_NAME"), adsAiAgentRow.getString("DESCRIPTION"), adsAiAgentRow.getString("AGENT_CLASS"));

                Iterator<Row> adsAiVsToolIter =
                        dataObject.getRows("ADSAIAgentVsTool", new Criteria(Column.getColumn("ADSAIAgentVsTool", "AGENT_ID"), adsAiAgentRow.get("AGENT_ID"), 0));

                while (adsAiVsToolIter.hasNext()) {

                    Row adsAiVsToolRow = adsAiVsToolIter.next();

                    // A link to a missing tool makes loadToolData fail and ends the load.
                    Row adsAiToolRow =
                            dataObject.getRow("ADSAITool",
                            new Criteria(Column.getColumn("ADSAITool", "TOOL_ID"), adsAiVsToolRow.get("TOOL_ID"), 0));

                    Tool tool = loadToolData(adsAiToolRow, dataObject);

                    agentData.add(tool);
                    // A tool linked to several agents is rebuilt per link; TOOL_DATA keeps the
                    // last one built.
                    TOOL_DATA.put(tool.getName(), tool);
                }

                AGENT_DATA.put(agentData.getName(), agentData);
            }

            loadIndependentTools(dataObject);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading agent tool data from XML", e);
            // Clearing everything keeps a partly read file from leaving some agents available;
            // lookups then return empty arrays or null.
            AGENT_DATA.clear();
            TOOL_DATA.clear();
            SAFE_LIST.clear();
        }
    }

    private AgentDataLoader() {}
}
