// Stand-in for the host framework's database tools: the task a PostgreSQL upgrade schedules to
// remove the old server folder some days later. The folder is the value of the task's
// Default_Task_Input variables named PGPATH_<time>; only a folder named pgsql_old is removed.
package com.zoho.mickey.tools.postgres;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.postgres.migrate.DeleteUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresPostMigrationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(PostgresPostMigrationTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Iterator<?> inputs = taskContext.getDefaultTaskInputs();
        StringBuilder removed = new StringBuilder();
        while (inputs.hasNext()) {
            Row input = (Row) inputs.next();
            Object name = input.get("VARIABLE_NAME");
            Object value = input.get("VARIABLE_VALUE");
            if (name == null || value == null || !name.toString().startsWith("PGPATH")) {
                continue;
            }
            Path dir = Paths.get(value.toString());
            if (!"pgsql_old".equals(String.valueOf(dir.getFileName())) || !Files.isDirectory(dir)) {
                LOGGER.log(Level.INFO, "Not removing {0}: not an old PostgreSQL folder", dir);
                continue;
            }
            try {
                DeleteUtil.delete(dir);
                removed.append(dir).append(' ');
            } catch (IOException e) {
                throw new TaskExecutionException("Could not remove " + dir + ": " + e.getMessage());
            }
        }
        taskContext.setAuditStatusMessage(removed.length() == 0 ? "Nothing to remove" : "Removed " + removed.toString().trim());
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
