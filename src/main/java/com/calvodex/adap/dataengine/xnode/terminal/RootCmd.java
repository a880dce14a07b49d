/*
 * Top of the terminal command tree: it registers help, dr, admin, account and exit under the ROOT
 * type and handles help itself. Non-leaf children such as AdminCmd get the next token through
 * processCmd, while leaf tokens come back here to processLeafCmd.
 */
package com.calvodex.adap.dataengine.xnode.terminal;

import java.io.IOException;
import java.util.LinkedHashMap;

public class RootCmd extends TerminalCmdHandler {

    public RootCmd(String curCmd, String cmdDesc, IOHandler ioHandle, TerminalRole userRole) {
        // The short form fixes the type to ROOT, whose id 0 is the prefix of every other command
        // id.
        this(TerminalCmdType.ROOT, curCmd, cmdDesc, ioHandle, userRole);
    }

    public RootCmd(TerminalCmdType curCmdType, String curCmd, String cmdDesc, IOHandler ioHandle, TerminalRole userRole) {
        super(curCmdType, curCmd, cmdDesc, ioHandle, userRole);

        // INITIALIZING CHILD COMMAND LIST
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = new LinkedHashMap<>();

        childCmdList.put("help", new LeafCmd(TerminalCmdType.HELP, "help", "Lists available commands", ioHandle, userRole));
        childCmdList.put("dr", new DRCmd(TerminalCmdType.DR, "dr", "DataRepository settings", ioHandle, userRole));
        childCmdList.put("admin", new AdminCmd(TerminalCmdType.ADMIN, "admin", "Admin settings", ioHandle, userRole));
        childCmdList.put("account", new AccountCmd(TerminalCmdType.ACCOUNT, "account", "User session settings", ioHandle, userRole));
        childCmdList.put("exit", new LeafCmd(TerminalCmdType.EXIT, "exit", "Exit the CLI session", ioHandle, userRole));

        // SETTING CHILD COMMAND LIST
        setChildCmdList(childCmdList);
    }

    @Override
    public void processLeafCmd(String action, String[] cmdStr, int processIndex) throws IOException {
        final String cmd = cmdStr[processIndex];

        // help or ? lists the children this role may use; any other token prints the wrong-command
        // message.
        if (cmd.equals("help") || cmd.equals("?")) {
            processHelp();
        } else {
            ioHandle.print("# Wrong command! Enter \"help\" to view list of available commands\n\n");
        }
    }

}
