package com.calvodex.adap.dataengine.xnode.terminal;

import com.calvodex.adap.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.adap.dataengine.xnode.datarepository.DataRepositoryManager;

import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Handles the "dr" subcommands; the map order here is the order shown by help and suggestions.
 */
public class DRCmd extends TerminalCmdHandler {

    public DRCmd(TerminalCmdType curCmdType, String curCmd, String cmdDesc, IOHandler ioHandle, TerminalRole userRole) {
        super(curCmdType, curCmd, cmdDesc, ioHandle, userRole);

        // INITIALIZING CHILD COMMAND LIST
        LinkedHashMap<String, TerminalCmdHandler> childCmdList = new LinkedHashMap<>();

        childCmdList.put("help", new LeafCmd(TerminalCmdType.DR_HELP, "help", "Lists available commands", ioHandle, userRole));
        childCmdList.put("show", new LeafCmd(TerminalCmdType.DR_SHOW, "show", "Lists the DataRepositories", ioHandle, userRole));
        childCmdList.put("show-detail", new LeafCmd(TerminalCmdType.DR_SHOW_DETAIL, "show-detail", "Shows the details of a DataRepository, e.g. show-detail <name>", ioHandle, userRole));

        // SETTING CHILD COMMAND LIST
        setChildCmdList(childCmdList);
    }

    @Override
    public void processLeafCmd(String action, String[] cmdStr, int processIndex) throws Exception {
        // The subcommand is at processIndex; its argument, if any, is at processIndex + 1.
        final String cmd = cmdStr[processIndex];
        // Names not listed get the wrong-command hint; a null entry makes the string switch throw
        // NullPointerException.
        switch (cmd) {
            case "help":
                processHelp();
                break;
            case "show":
                showDataRepositories();
                break;
            case "show-detail":
                showDataRepositoryDetail(cmdStr, processIndex);
                break;
            default:
                ioHandle.print("# Wrong command! Enter \"help\" to view list of available commands.\n\n");
                break;
        }
    }

    /*****************************************************************************************************************************************************/
    /* SHOW */
    public void showDataRepositories() {
        // The TreeMap copy sorts the listing by repository name.
        TreeMap<String, DataRepository> repositories = new TreeMap<>(DataRepositoryManager.getDataRepositories());
        // The %-40s and %-15s widths pad but never cut, so a longer name pushes the later columns
        // right.
        ioHandle.print(String.format("\n %-40s%-15s%-15s\n", "NAME", "STATE", "TYPE"));
        for (DataRepository repository : repositories.values()) {
            ioHandle.print(String.format(" %-40s%-15s%-15s\n", repository.repositoryName(), repository.repositoryState(), repository.repositoryType()));
        }
        ioHandle.print(String.format("\n # %d DataRepositories\n\n", repositories.size()));
    }

    /*****************************************************************************************************************************************************/
    /* SHOW-DETAIL */
    public void showDataRepositoryDetail(String[] cmdStr, int processIndex) {
        // Prints usage instead of reading past the end of cmdStr when no name follows.
        if (processIndex + 1 >= cmdStr.length) {
            ioHandle.print("\n # Usage : dr show-detail <datarepository name>\n\n");
            return;
        }
        String repoName = cmdStr[processIndex + 1];
        DataRepository repository;
        try {
            // Only NoSuchElementException is handled as "not found"; the message echoes the name
            // as typed.
            repository = DataRepositoryManager.getDataRepository(repoName);
        } catch (NoSuchElementException e) {
            ioHandle.print("\n # DataRepository '" + repoName + "' not found!\n\n");
            return;
        }
        ioHandle.print("\n");
        ioHandle.print(String.format(" %-30s: %s\n", "Name", repository.repositoryName()));
        ioHandle.print(String.format(" %-30s: %s\n", "State", repository.repositoryState()));
        ioHandle.print(String.format(" %-30s: %s\n", "Type", repository.repositoryType()));
        ioHandle.print(String.format(" %-30s: %s\n", "Description", repository.description()));
        // A repository without a schema shows "null", since %s formats null as that text.
        ioHandle.print(String.format(" %-30s: %s\n", "Schema", repository.schema() == null ? null : repository.schema().getSchemaName()));
        ioHandle.print(String.format(" %-30s: %s\n", "Block Prefix", repository.blockPrefix()));
        ioHandle.print(String.format(" %-30s: %s\n", "Hot Block Count", repository.hotBlockCount()));
        ioHandle.print(String.format(" %-30s: %s\n", "Hot Block Rotation Type", repository.hotBlockRotationType()));
        ioHandle.print(String.format(" %-30s: %s\n", "Hot Block Rotation Size", repository.hotBlockRotationSize()));
        ioHandle.print(String.format(" %-30s: %s\n", "Main Block Retention Days", repository.mainBlockRetentionDays()));
        ioHandle.print(String.format(" %-30s: %s\n", "Frozen Block Retention Days", repository.frozenBlockRetentionDays()));
        ioHandle.print(String.format(" %-30s: %s\n", "XNodes", repository.xnodes()));
        ioHandle.print("\n");
    }
}
