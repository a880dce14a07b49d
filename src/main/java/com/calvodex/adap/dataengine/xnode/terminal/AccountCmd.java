/*
 * Terminal command node for user session actions; it registers help, reset-password and logout as
 * leaf children. TerminalCmdHandler.processCmd checks the role against the child's type and then
 * hands the leaf token back to processLeafCmd, which picks the action.
 */
package com.calvodex.adap.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

public class AccountCmd extends TerminalCmdHandler {

    public AccountCmd(TerminalCmdType curCmdType, String curCmd, String cmdDesc, IOHandler ioHandle, TerminalRole userRole) {
        super(curCmdType, curCmd, cmdDesc, ioHandle, userRole);

        // INITIALIZING CHILD COMMAND LIST
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = new LinkedHashMap<>();

        // Help and tab suggestions list the children in this insertion order. Each child has its
        // own TerminalCmdType, so access is checked per command.
        childCmdList.put("help", new LeafCmd(TerminalCmdType.ACCOUNT_HELP, "help", "Lists available commands", ioHandle, userRole));
        childCmdList.put("reset-password", new LeafCmd(TerminalCmdType.ACCOUNT_RESETPASS, "reset-password", "Resets user's password", ioHandle, userRole));
        childCmdList.put("logout", new LeafCmd(TerminalCmdType.ACCOUNT_LOGOUT, "logout", "Logs out user's session", ioHandle, userRole));

        // SETTING CHILD COMMAND LIST
        setChildCmdList(childCmdList);
    }

    @Override
    public void processLeafCmd(String action, String[] cmdStr, int processIndex) throws Exception {
        final String cmd = cmdStr[processIndex];
        // cmdStr[processIndex] is the leaf token already matched in the child list; tokens without
        // a case print the wrong-command message.
        switch (cmd) {
            case "help":
                processHelp();
                break;
            case "reset-password":
                resetPassword(cmdStr, processIndex);
                break;
            default:
                ioHandle.print("# Wrong command! Enter \"help\" to view list of available commands.\n\n");
                break;
        }
    }

    /*****************************************************************************************************************************************************/
    /* RESET-PASSWORD */
    public void resetPassword(String[] cmdStr, int processIndex) throws Exception {
        ioHandle.print(String.format("\n%s", " # Command not implemented!\n\n"));
    }


}
