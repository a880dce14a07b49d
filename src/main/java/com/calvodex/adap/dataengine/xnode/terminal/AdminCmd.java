/*
 * Terminal command node for XNode admin actions: help, port-show and port-change, each registered
 * as a leaf child. TerminalCmdHandler.processCmd checks the caller's role against the child's
 * TerminalCmdType and then hands the matched token back to processLeafCmd, which calls the method
 * for it.
 */
package com.calvodex.adap.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

public class AdminCmd extends TerminalCmdHandler {

    public AdminCmd(TerminalCmdType curCmdType, String curCmd, String cmdDesc, IOHandler ioHandle, TerminalRole userRole) {
        super(curCmdType, curCmd, cmdDesc, ioHandle, userRole);

        // INITIALIZING CHILD COMMAND LIST
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = new LinkedHashMap<>();

        // Help and tab suggestions list the children in this insertion order. The port commands
        // sit under ADMIN_PORT in TerminalCmdType, so their ids extend it: ADMIN is 02, ADMIN_PORT
        // 021, ADMIN_PORT_SHOW 0211 and ADMIN_PORT_CHANGE 0210.
        childCmdList.put("help", new LeafCmd(TerminalCmdType.ADMIN_HELP, "help", "Lists available commands", ioHandle, userRole));
        childCmdList.put("port-show", new LeafCmd(TerminalCmdType.ADMIN_PORT_SHOW, "port-show", "Show the current TCP port of XNode", ioHandle, userRole));
        childCmdList.put("port-change", new LeafCmd(TerminalCmdType.ADMIN_PORT_CHANGE, "port-change", "Change the TCP port of XNode", ioHandle, userRole));

        // SETTING CHILD COMMAND LIST
        setChildCmdList(childCmdList);
    }

    @Override
    public void processLeafCmd(String action, String[] cmdStr, int processIndex) throws Exception {
        final String cmd = cmdStr[processIndex];
        // Only tokens with a case here run a method; any other token prints the wrong-command hint
        // without throwing.
        switch (cmd) {
            case "help":
                processHelp();
                break;
            case "port-show":
                showPort(cmdStr, processIndex);
                break;
            case "port-change":
                changePort(cmdStr, processIndex);
                break;
            default:
                ioHandle.print("# Wrong command! Enter \"help\" to view list of available commands.\n\n");
                break;
        }
    }

    /*****************************************************************************************************************************************************/
    /* PORT-SHOW */
    public void showPort(String[] cmdStr, int processIndex) throws Exception {
        ioHandle.print(String.format("\n%s", " # Command not implemented!\n\n"));
    }


    /*****************************************************************************************************************************************************/
    /* PORT-CHANGE */
    public void changePort(String[] cmdStr, int processIndex) throws Exception {
        ioHandle.print(String.format("\n%s", " # Command not implemented!\n\n"));
    }

}
