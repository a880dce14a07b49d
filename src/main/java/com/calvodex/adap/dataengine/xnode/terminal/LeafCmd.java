package com.calvodex.adap.dataengine.xnode.terminal;

import java.io.IOException;

/**
 * Marker for a command with no children; processCmd hands it back to the parent's processLeafCmd
 * instead of calling it.
 */
class LeafCmd extends TerminalCmdHandler {

    public LeafCmd(TerminalCmdType curCmdType, String curCmd, String cmdDesc, IOHandler ioHandle, TerminalRole userRole){
        super(curCmdType, curCmd, cmdDesc, ioHandle, userRole);
    }

    @Override
    public void processLeafCmd(String action, String[] cmdStr, int processIndex) throws IOException{
        // leaf commands are processed by their parent handler
    }

    @Override
    public void processHelp() throws IOException {
        // no child help options
    }
}
