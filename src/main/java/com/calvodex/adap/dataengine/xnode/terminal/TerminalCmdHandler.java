/*
 * Base node of a terminal command tree in which each handler owns an ordered map from command
 * token to child handler. processCmd, showSuggestions and getCommandTree walk a tokenized command
 * line one token per level, starting at processIndex, and children are filtered through the user
 * role's hasAccess for their TerminalCmdType. When a token names a LeafCmd, the parent's
 * processLeafCmd does the work, so subclasses fill the child map in their constructor and
 * implement that dispatch. All output goes through the shared IOHandler.
 */
package com.calvodex.adap.dataengine.xnode.terminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TerminalCmdHandler {

    private String curCmd;
    private String cmdDesc;
    private String curCmdPath;
    private TerminalCmdType curCmdType;

    /**
     * Role checked against a child's type before that child is run, suggested in the final-token
     * list, or shown in help or the command tree.
     */
    private TerminalRole userRole;
    private LinkedHashMap<String, TerminalCmdHandler> childCmdList;  // Used LinkedHashMap here to preserve the insert order of elements. // DO NOT change to HashMap.
    protected IOHandler ioHandle;


    public TerminalCmdHandler(TerminalCmdType curCmdType, String curCmd, String cmdDesc, IOHandler ioHandle, TerminalRole userRole) {
        this.curCmdType = curCmdType;
        this.curCmd = curCmd;
        this.ioHandle = ioHandle;
        this.userRole = userRole;
        this.cmdDesc = cmdDesc;
        this.childCmdList = new LinkedHashMap<>();
    }

    public String getCurCmd() {
        return curCmd;
    }

    public void setCurCmd(String curCmd) {
        this.curCmd = curCmd;
    }

    public TerminalCmdType getCurCmdType() {
        return curCmdType;
    }

    public void setCurCmdType(TerminalCmdType curCmdType) {
        this.curCmdType = curCmdType;
    }

    public String getCurCmdPath() {
        return this.curCmdPath;
    }

    public void setCurCmdPath(String curCmdPath) {
        this.curCmdPath = curCmdPath;
    }

    public LinkedHashMap<String, TerminalCmdHandler> getChildCmdList() {
        return childCmdList;
    }

    /**
     * Replaces the whole map; subclass constructors call it after building their children.
     */
    public void setChildCmdList(LinkedHashMap<String, TerminalCmdHandler> childCmdList) {
        this.childCmdList = childCmdList;
    }

    public void processCmd(String action, String[] cmdStr, int processIndex) throws Exception {
        final int cmdLen = cmdStr.length;
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = getChildCmdList();

        // A token past the end fails this check: for a line made only of admin, the root recurses
        // into AdminCmd at index 1 with length 1, and AdminCmd prints the wrong-command hint.
        if (processIndex < cmdLen && childCmdList.containsKey(cmdStr[processIndex])) {
            TerminalCmdHandler cmdHandler = childCmdList.get(cmdStr[processIndex]);
            if (userRole.hasAccess(cmdHandler.getCurCmdType())) {
                // Non-leaf children take the next token; a LeafCmd stays at this level, so this
                // handler's processLeafCmd sees the same index. With admin port-show at the root,
                // AdminCmd is entered at index 1 and runs its own processLeafCmd with port-show.
                if (cmdHandler != null && !(cmdHandler instanceof LeafCmd)) {
                    processIndex += 1;
                    cmdHandler.processCmd(action, cmdStr, processIndex);
                } else {
                    processLeafCmd(action, cmdStr, processIndex);
                }
            } else {
                ioHandle.print("\n# Access Denied!\n");
            }
        } else {
            ioHandle.print("\n# Wrong command! Enter \"help\" to view list of available commands\n");
        }
    }


    // COMMAND AUTO COMPLETION (TAB FUNCTION)
    public void showSuggestions(String[] cmdStr, int processIndex) throws IOException {

        final int cmdLen = cmdStr.length;
        // Suggestions are listed only for the final token; earlier tokens walk down the tree
        // without a role check.
        boolean isLastCmd = processIndex == cmdLen - 1;
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = getChildCmdList();

        if (isLastCmd) {
            ArrayList<String> sugList = new ArrayList<>();
            String cmd = cmdStr[processIndex];
            // Question marks are stripped, so po? matches like po and suggests port-show and
            // port-change under admin; an empty token matches every child.
            cmd = cmd.replace("?", "");
            for (TerminalCmdHandler cmdHandler : childCmdList.values()) {
                if (cmdHandler.getCurCmd().startsWith(cmd) && userRole.hasAccess(cmdHandler.getCurCmdType())) {
                    sugList.add(cmdHandler.getCurCmd());
                }
            }

            ioHandle.print("\n");
            for (String key : sugList) {
                // Each suggestion follows two spaces and is padded to 20 columns, all on one line.
                ioHandle.print(String.format("  %-20s", key));
            }
            ioHandle.print("\n");
        } else {
            TerminalCmdHandler cmdHandler = childCmdList.get(cmdStr[processIndex]);
            if (cmdHandler != null) {
                processIndex += 1;
                cmdHandler.showSuggestions(cmdStr, processIndex);
            } else {
                ioHandle.print("\n# Wrong command! Enter \"help\" to view list of available commands\n");
            }
        }
    }


    // COMMAND AUTO COMPLETION (TAB FUNCTION)
    public JSONArray getCommandTree() throws Exception {

        // Builds nested JSON objects with nodeName, adding nodeChildList only for non-leaf
        // children by recursing into each permitted subtree.
        JSONArray jCmdList = new JSONArray();
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = getChildCmdList();

        for (TerminalCmdHandler cmdHandler : childCmdList.values()) {
            if (userRole.hasAccess(cmdHandler.getCurCmdType())) {
                JSONObject nodeObj = new JSONObject();

                nodeObj.put("nodeName", cmdHandler.getCurCmd());
                if (!(cmdHandler instanceof LeafCmd)) {
                    nodeObj.put("nodeChildList", cmdHandler.getCommandTree());
                }

                jCmdList.put(nodeObj);
            }
        }

        return jCmdList;
    }


    public void processHelp() throws IOException {
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = getChildCmdList();
        for (TerminalCmdHandler cmdHandler : childCmdList.values()) {
            if (userRole.hasAccess(cmdHandler.getCurCmdType())) {
                // The name is uppercased, given a leading space and padded to 15 columns, followed
                // by the description padded to 50.
                ioHandle.print(String.format("\n%-15s%-50s", " " + cmdHandler.getCurCmd().toUpperCase(), cmdHandler.cmdDesc));
            }
        }
        ioHandle.print("\n");
    }


    public abstract void processLeafCmd(String action, String[] cmdStr, int processIndex) throws Exception;

}
