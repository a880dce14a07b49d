// Stand-in for the host framework's task scheduler (com.adventnet.taskengine.Scheduler), looked
// up as the "Scheduler" bean. It runs Task classes in a thread pool:
//  - the tasks of conf/services.xml (through addSchedule): periodic or daily at a time of day;
//  - one-off runs asked for with executeAsynchronously;
//  - stored schedules: rows of the Schedule, Periodic or Calendar, Scheduled_Task, Task_Input,
//    Default_Task_Input and TaskEngine_Task (CLASS_NAME) tables. A Task_Input row (INSTANCE_ID)
//    runs at its SCHEDULE_TIME; after the run the next time is computed with ScheduleUtil and
//    stored. Each run of a stored task writes a Schedule_Audit row.
// Each run gets a TaskContext with its ids, inputs and audit row. A task instance whose default
// input "task.completion.handler" names a TaskCompletionHandler has it called after the run.
// ADMIN_STATUS 3 = enabled, 4 = disabled, as the product stores them.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    public static final int ENABLED = 3;
    public static final int DISABLED = 4;

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    /** Ids of conf tasks, one-off runs and audits start at 2^40, clear of the stored schedules' ids. */
    private final AtomicLong idSequence = new AtomicLong(1L << 40);
    /** Stored task instances due within this time are queued by refreshStoredSchedules. */
    public static final long QUEUE_WINDOW_MILLIS = 15 * 60 * 1000L;

    private final Map<Long, Job> jobs = new LinkedHashMap<>();
    /** Queued runs of stored task instances, by INSTANCE_ID. */
    private final Map<Long, ScheduledFuture<?>> instances = new HashMap<>();
    private final Map<Long, Task> runningInstances = new HashMap<>();
    private final AtomicLong threadSequence = new AtomicLong();
    private ScheduledThreadPoolExecutor pool;
    private ClassLoader taskLoader;

    /** One schedule with its task: when it runs, what runs and with which inputs. */
    private final class Job {
        String scheduleName;
        String taskName;
        String className;
        Long scheduleId;
        Long taskId;
        Long instanceId;
        long periodMillis;
        int minuteOfDay = -1;
        long nextTime;
        boolean oneShot;
        int retriesLeft;
        int adminStatus = ENABLED;
        Object userObject;
        final List<Row> inputs = new ArrayList<>();
        ScheduledFuture<?> future;
        Task running;
    }

    /** Starts the thread pool and every schedule already added. */
    public synchronized void start(int poolSize) {
        if (pool != null) {
            return;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        taskLoader = loader != null ? loader : Scheduler.class.getClassLoader();
        pool = new ScheduledThreadPoolExecutor(Math.max(1, poolSize), runnable -> {
            Thread thread = new Thread(runnable, "TaskEngine-" + threadSequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        pool.setRemoveOnCancelPolicy(true);
        for (Job job : jobs.values()) {
            submit(job);
        }
    }

    /** Cancels every pending run and asks running tasks to stop, then waits for them. */
    public void stop() {
        ScheduledThreadPoolExecutor stopping;
        List<Task> running = new ArrayList<>();
        synchronized (this) {
            stopping = pool;
            pool = null;
            for (Job job : jobs.values()) {
                if (job.future != null) {
                    job.future.cancel(false);
                    job.future = null;
                }
                if (job.running != null) {
                    running.add(job.running);
                }
            }
            for (ScheduledFuture<?> future : instances.values()) {
                future.cancel(false);
            }
            instances.clear();
            running.addAll(runningInstances.values());
        }
        for (Task task : running) {
            try {
                task.stopTask();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "stopTask failed for " + task.getClass().getName(), e);
            }
        }
        if (stopping != null) {
            stopping.shutdown();
            try {
                stopping.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized boolean isStarted() {
        return pool != null;
    }

    /**
     * Adds or replaces a named schedule of a task class. When timeOfDay ("HH:mm") is given the
     * task runs daily at that time; otherwise after delaySeconds and then every periodSeconds
     * (once only when periodSeconds is not above 0). Returns the schedule id.
     */
    public synchronized Long addSchedule(String scheduleName, String taskName, String className, long delaySeconds,
            long periodSeconds, String timeOfDay, Map<String, String> inputs) {
        Job job = findByName(scheduleName);
        if (job == null) {
            job = new Job();
            job.scheduleName = scheduleName;
            job.scheduleId = idSequence.incrementAndGet();
            job.taskId = idSequence.incrementAndGet();
            job.instanceId = idSequence.incrementAndGet();
            jobs.put(job.scheduleId, job);
        } else if (job.future != null) {
            job.future.cancel(false);
            job.future = null;
        }
        job.taskName = taskName;
        job.className = className;
        job.periodMillis = Math.max(0, periodSeconds) * 1000L;
        job.oneShot = periodSeconds <= 0 && timeOfDay == null;
        job.inputs.clear();
        if (inputs != null) {
            for (Map.Entry<String, String> input : inputs.entrySet()) {
                job.inputs.add(inputRow(job.instanceId, input.getKey(), input.getValue()));
            }
        }
        if (timeOfDay != null) {
            String[] parts = timeOfDay.trim().split(":");
            job.minuteOfDay = Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            job.nextTime = nextDailyTime(job.minuteOfDay, System.currentTimeMillis());
        } else {
            job.minuteOfDay = -1;
            job.nextTime = System.currentTimeMillis() + Math.max(0, delaySeconds) * 1000L;
        }
        submit(job);
        return job.scheduleId;
    }

    /** The schedule id of a schedule name, null when there is none. */
    public synchronized Long getScheduleID(String scheduleName) {
        Job job = findByName(scheduleName);
        return job == null ? null : job.scheduleId;
    }

    /** Schedule names known to the scheduler, in the order they were added. */
    public synchronized List<String> getScheduleNames() {
        List<String> names = new ArrayList<>();
        for (Job job : jobs.values()) {
            names.add(job.scheduleName);
        }
        return names;
    }

    /**
     * Runs the task class once, after delay milliseconds, on the pool. The task inputs become its
     * default task inputs, the user object its TaskContext user object. A run that fails with a
     * TaskExecutionException is run again, up to retries times.
     */
    public synchronized void executeAsynchronously(String taskClassName, long delay, Properties taskInputs,
            Object userObject, int retries) {
        Job job = new Job();
        job.scheduleId = idSequence.incrementAndGet();
        job.taskId = idSequence.incrementAndGet();
        job.instanceId = idSequence.incrementAndGet();
        job.scheduleName = taskClassName + "-" + job.scheduleId;
        job.taskName = taskClassName;
        job.className = taskClassName;
        job.oneShot = true;
        job.retriesLeft = Math.max(0, retries);
        job.userObject = userObject;
        if (taskInputs != null) {
            for (String name : taskInputs.stringPropertyNames()) {
                job.inputs.add(inputRow(job.instanceId, name, taskInputs.getProperty(name)));
            }
        }
        job.nextTime = System.currentTimeMillis() + Math.max(0, delay);
        jobs.put(job.scheduleId, job);
        submit(job);
    }

    /**
     * Enables (3) or disables (4) a task on a schedule; a disabled one keeps its place but does
     * not run. For a stored schedule the Scheduled_Task and Task_Input rows are updated.
     */
    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int adminStatus) throws Exception {
        synchronized (this) {
            Job job = jobs.get(scheduleId);
            if (job != null && (taskId == null || taskId.equals(job.taskId))) {
                job.adminStatus = adminStatus;
                if (adminStatus == ENABLED) {
                    if (job.nextTime < System.currentTimeMillis()) {
                        job.nextTime = job.minuteOfDay >= 0 ? nextDailyTime(job.minuteOfDay, System.currentTimeMillis())
                                : System.currentTimeMillis() + job.periodMillis;
                    }
                    submit(job);
                } else if (job.future != null) {
                    job.future.cancel(false);
                    job.future = null;
                }
                return;
            }
        }
        Criteria ofTask = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        Criteria ofInput = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        if (taskId != null) {
            ofTask = ofTask.and(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
            ofInput = ofInput.and(Column.getColumn("Task_Input", "TASK_ID"), taskId, QueryConstants.EQUAL);
        }
        DataObject scheduled = DataAccess.get("Scheduled_Task", ofTask);
        if (scheduled.isEmpty()) {
            throw new IllegalArgumentException("No task " + taskId + " on schedule " + scheduleId);
        }
        Iterator rows = scheduled.getRows("Scheduled_Task");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("ADMIN_STATUS", adminStatus);
            scheduled.updateRow(row);
        }
        DataAccess.update(scheduled);
        DataObject inputs = DataAccess.get("Task_Input", ofInput);
        long next = adminStatus == ENABLED
                ? ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId, false), -1L, false) : -1;
        List<Row> changed = new ArrayList<>();
        rows = inputs.getRows("Task_Input");
        while (rows.hasNext()) {
            Row input = (Row) rows.next();
            input.set("ADMIN_STATUS", adminStatus);
            if (adminStatus == ENABLED && millis(input.get("SCHEDULE_TIME")) < System.currentTimeMillis()) {
                input.set("SCHEDULE_TIME", next < 0 ? null : new Timestamp(next));
            }
            inputs.updateRow(input);
            changed.add(input);
        }
        DataAccess.update(inputs);
        for (Row input : changed) {
            if (adminStatus == ENABLED) {
                queueIfDue(input);
            } else {
                cancelInstance((Long) input.get("INSTANCE_ID"));
            }
        }
    }

    /**
     * Removes the schedule; a run in progress finishes, no further run starts. A stored schedule
     * loses its Schedule, Periodic, Calendar, Scheduled_Task, Task_Input and Default_Task_Input rows.
     */
    public void removeSchedule(Long scheduleId) {
        synchronized (this) {
            Job job = jobs.remove(scheduleId);
            if (job != null) {
                if (job.future != null) {
                    job.future.cancel(false);
                }
                return;
            }
        }
        try {
            removeStoredSchedule(scheduleId);
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot remove schedule " + scheduleId + ": " + e.getMessage(), e);
        }
    }

    private void removeStoredSchedule(Long scheduleId) throws DataAccessException {
        Iterator inputs = DataAccess.get("Task_Input",
                new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getRows("Task_Input");
        while (inputs.hasNext()) {
            Long instanceId = (Long) ((Row) inputs.next()).get("INSTANCE_ID");
            cancelInstance(instanceId);
            DataAccess.delete(new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        }
        for (String table : new String[] {"Task_Input", "Scheduled_Task", "Periodic", "Calendar", "Schedule"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        }
    }

    private synchronized void cancelInstance(Long instanceId) {
        ScheduledFuture<?> future = instances.remove(instanceId);
        if (future != null) {
            future.cancel(false);
        }
    }

    private Job findByName(String scheduleName) {
        for (Job job : jobs.values()) {
            if (job.scheduleName.equals(scheduleName)) {
                return job;
            }
        }
        return null;
    }

    private void submit(Job job) {
        if (pool == null || job.adminStatus != ENABLED || job.future != null) {
            return;
        }
        long delay = Math.max(0, job.nextTime - System.currentTimeMillis());
        job.future = pool.schedule(() -> run(job), delay, TimeUnit.MILLISECONDS);
    }

    private void run(Job job) {
        long dueTime;
        Task task;
        synchronized (this) {
            job.future = null;
            if (pool == null || !jobs.containsKey(job.scheduleId) || job.adminStatus != ENABLED) {
                return;
            }
            dueTime = job.nextTime;
            try {
                task = (Task) Class.forName(job.className, true, taskLoader).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOGGER.log(Level.SEVERE, "Cannot create task " + job.className + " of schedule " + job.scheduleName, e);
                jobs.remove(job.scheduleId);
                return;
            }
            job.running = task;
        }
        TaskContext context = newContext(job, dueTime);
        boolean failed = !execute(task, context, job.scheduleName);
        synchronized (this) {
            job.running = null;
            if (job.oneShot) {
                if (failed && job.retriesLeft > 0) {
                    job.retriesLeft--;
                    job.nextTime = System.currentTimeMillis();
                    submit(job);
                } else {
                    jobs.remove(job.scheduleId);
                }
                return;
            }
            long now = System.currentTimeMillis();
            if (job.minuteOfDay >= 0) {
                job.nextTime = nextDailyTime(job.minuteOfDay, Math.max(now, dueTime + 1));
            } else {
                job.nextTime = dueTime + job.periodMillis;
                if (job.nextTime <= now) {
                    job.nextTime = now + job.periodMillis;
                }
            }
            submit(job);
        }
    }

    // ---- stored schedules -------------------------------------------------------------------

    /**
     * Stores the schedule's rows (new rows added, changed rows updated), gives each of its enabled
     * Task_Input rows its next SCHEDULE_TIME and queues those due soon.
     */
    public void updateSchedule(DataObject schedule) throws Exception {
        Row keyRow = null;
        for (String table : new String[] {"Schedule", "Periodic", "Calendar", "Scheduled_Task", "Task_Input"}) {
            if (keyRow == null && schedule.containsTable(table)) {
                keyRow = schedule.getFirstRow(table);
            }
        }
        if (keyRow == null) {
            throw new IllegalArgumentException("The DataObject holds no schedule rows");
        }
        // Reading the generated keys of new rows makes the store give them their values.
        keyRow.get("SCHEDULE_ID");
        generatedKeys(schedule);
        DataAccess.update(schedule);
        Long scheduleId = (Long) keyRow.get("SCHEDULE_ID");
        DataObject stored = PersistenceUtil.getSchedule(scheduleId, true);
        long next = ScheduleUtil.calculateNextScheduleTime(stored, -1L, false);
        Iterator inputs = stored.getRows("Task_Input");
        List<Row> queued = new ArrayList<>();
        while (inputs.hasNext()) {
            Row input = (Row) inputs.next();
            input.set("SCHEDULE_TIME", next < 0 ? null : new Timestamp(next));
            stored.updateRow(input);
            queued.add(input);
        }
        DataAccess.update(stored);
        for (Row input : queued) {
            queueIfDue(input);
        }
    }

    /**
     * Puts the named task on the named stored schedule: a Scheduled_Task row when there is none, and
     * the Task_Input rows of taskInput (with any Default_Task_Input rows it holds) for its instances.
     */
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws Exception {
        Long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        Long taskId = PersistenceUtil.getIDByNameForTask(taskName);
        if (scheduleId == null || taskId == null) {
            throw new IllegalArgumentException("No stored schedule " + scheduleName + " or task " + taskName);
        }
        DataObject scheduled = DataAccess.get("Scheduled_Task",
                new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
                        .and(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
        if (scheduled.isEmpty()) {
            Row row = new Row("Scheduled_Task");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("TASK_ID", taskId);
            row.set("ADMIN_STATUS", ENABLED);
            row.set("AUDIT_FLAG", Boolean.TRUE);
            taskInput.addRow(row);
        }
        long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId, false), -1L, false);
        List<Row> inputs = new ArrayList<>();
        Iterator rows = taskInput.getRows("Task_Input");
        while (rows.hasNext()) {
            Row input = (Row) rows.next();
            input.set("SCHEDULE_ID", scheduleId);
            input.set("TASK_ID", taskId);
            if (input.get("ADMIN_STATUS") == null) {
                input.set("ADMIN_STATUS", ENABLED);
            }
            input.set("SCHEDULE_TIME", next < 0 ? null : new Timestamp(next));
            taskInput.updateRow(input);
            inputs.add(input);
        }
        generatedKeys(taskInput);
        DataAccess.update(taskInput);
        for (Row input : inputs) {
            queueIfDue(input);
        }
    }

    /** Queues the stored task instance to run at the given time (replacing an earlier queued run). */
    public synchronized void scheduleInstance(Long instanceId, long scheduleTime) {
        ScheduledFuture<?> earlier = instances.remove(instanceId);
        if (earlier != null) {
            earlier.cancel(false);
        }
        if (pool == null) {
            return;
        }
        long delay = Math.max(0, scheduleTime - System.currentTimeMillis());
        instances.put(instanceId, pool.schedule(() -> runInstance(instanceId, scheduleTime), delay, TimeUnit.MILLISECONDS));
    }

    /** Queues every enabled stored task instance due within QUEUE_WINDOW_MILLIS (past ones at once). */
    public void refreshStoredSchedules() throws Exception {
        DataObject inputs = DataAccess.get("Task_Input",
                new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), ENABLED, QueryConstants.EQUAL));
        Iterator rows = inputs.getRows("Task_Input");
        while (rows.hasNext()) {
            Row input = (Row) rows.next();
            Long instanceId = (Long) input.get("INSTANCE_ID");
            synchronized (this) {
                if (instances.containsKey(instanceId) || runningInstances.containsKey(instanceId)) {
                    continue;
                }
            }
            queueIfDue(input);
        }
    }

    private static void generatedKeys(DataObject dataObject) throws Exception {
        if (dataObject.containsTable("Task_Input")) {
            Iterator inputs = dataObject.getRows("Task_Input");
            while (inputs.hasNext()) {
                ((Row) inputs.next()).get("INSTANCE_ID");
            }
        }
    }

    private void queueIfDue(Row input) {
        long time = millis(input.get("SCHEDULE_TIME"));
        Object status = input.get("ADMIN_STATUS");
        if (time > 0 && (status == null || ((Number) status).intValue() == ENABLED)
                && time <= System.currentTimeMillis() + QUEUE_WINDOW_MILLIS) {
            scheduleInstance((Long) input.get("INSTANCE_ID"), time);
        }
    }

    private void runInstance(Long instanceId, long dueTime) {
        try {
            synchronized (this) {
                instances.remove(instanceId);
                if (pool == null) {
                    return;
                }
            }
            DataObject inputDO = DataAccess.get("Task_Input",
                    new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            Row input = inputDO.getFirstRow("Task_Input");
            if (input == null || (input.get("ADMIN_STATUS") != null && ((Number) input.get("ADMIN_STATUS")).intValue() != ENABLED)) {
                return;
            }
            long storedTime = millis(input.get("SCHEDULE_TIME"));
            if (storedTime > System.currentTimeMillis() + 1000) {
                queueIfDue(input);
                return;
            }
            Long scheduleId = (Long) input.get("SCHEDULE_ID");
            Long taskId = (Long) input.get("TASK_ID");
            Row taskRow = DataAccess.get("TaskEngine_Task",
                    new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL)).getFirstRow("TaskEngine_Task");
            DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId, false);
            Row scheduleRow = scheduleDO.getFirstRow("Schedule");
            String scheduleName = scheduleRow == null ? String.valueOf(scheduleId) : String.valueOf(scheduleRow.get("SCHEDULE_NAME"));
            if (taskRow == null || taskRow.get("CLASS_NAME") == null) {
                LOGGER.log(Level.SEVERE, "No TaskEngine_Task class for task " + taskId + " of schedule " + scheduleName);
                return;
            }
            Task task = (Task) Class.forName(taskRow.get("CLASS_NAME").toString().trim(), true, taskLoader)
                    .getDeclaredConstructor().newInstance();

            TaskContext context = new TaskContext(instanceId);
            context.setScheduleID(scheduleId);
            context.setTaskID(taskId);
            context.setActualScheduleTime(storedTime > 0 ? storedTime : dueTime);
            context.setTaskRow(taskRow);
            Iterator defaults = DataAccess.get("Default_Task_Input",
                    new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL))
                    .getRows("Default_Task_Input");
            while (defaults.hasNext()) {
                context.addDefaultTaskInput((Row) defaults.next());
            }
            Row audit = new Row("Schedule_Audit");
            audit.set("SCHEDULE_ID", scheduleId);
            audit.set("SCHEDULE_NAME", scheduleName);
            audit.set("TASK_INPUT_ID", instanceId);
            audit.set("SCHEDULE_START_TIME", new Timestamp(System.currentTimeMillis()));
            audit.set("TASK_EXECUTION_STATUS", "PROCESSING");
            DataObject auditDO = DataAccess.constructDataObject();
            auditDO.addRow(audit);
            audit.get("AUDIT_ID");
            DataAccess.add(auditDO);
            context.setAuditRow(audit);

            synchronized (this) {
                runningInstances.put(instanceId, task);
            }
            try {
                execute(task, context, scheduleName);
            } finally {
                synchronized (this) {
                    runningInstances.remove(instanceId);
                }
            }
            auditDO.updateRow(audit);
            DataAccess.update(auditDO);

            long next = ScheduleUtil.calculateNextScheduleTime(scheduleDO, context.getActualScheduleTime(), true);
            input.set("SCHEDULE_TIME", next < 0 ? null : new Timestamp(next));
            inputDO.updateRow(input);
            DataAccess.update(inputDO);
            queueIfDue(input);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stored task instance " + instanceId + " could not run", e);
        }
    }

    /** Runs the task; records the outcome in the audit row and calls the completion handler. */
    private boolean execute(Task task, TaskContext context, String scheduleName) {
        boolean done = false;
        try {
            task.executeTask(context);
            done = true;
        } catch (Exception | Error e) {
            LOGGER.log(Level.SEVERE, "Task " + task.getClass().getName() + " of schedule " + scheduleName + " failed", e);
        }
        context.getAuditRow().set("TASK_EXECUTION_STATUS", done ? "COMPLETED" : "FAILED");
        context.getAuditRow().set("SCHEDULE_END_TIME", new Timestamp(System.currentTimeMillis()));
        Iterator inputs = context.getDefaultTaskInputs();
        while (inputs.hasNext()) {
            Row input = (Row) inputs.next();
            if ("task.completion.handler".equals(input.get("VARIABLE_NAME")) && input.get("VARIABLE_VALUE") != null) {
                try {
                    TaskCompletionHandler handler = (TaskCompletionHandler) Class.forName(
                            input.get("VARIABLE_VALUE").toString().trim(), true, taskLoader).getDeclaredConstructor().newInstance();
                    if (done) {
                        handler.onSuccess(context);
                    } else {
                        handler.onFailure(context);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Completion handler of schedule " + scheduleName + " failed", e);
                }
            }
        }
        return done;
    }

    private static long millis(Object value) {
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? -1 : Timestamp.valueOf(value.toString().trim()).getTime();
    }

    private TaskContext newContext(Job job, long dueTime) {
        TaskContext context = new TaskContext(job.instanceId);
        context.setScheduleID(job.scheduleId);
        context.setTaskID(job.taskId);
        context.setActualScheduleTime(dueTime);
        context.setUserObject(job.userObject);
        Row taskRow = new Row("TaskEngine_Task");
        taskRow.set("TASK_ID", job.taskId);
        taskRow.set("TASK_NAME", job.taskName);
        taskRow.set("CLASS_NAME", job.className);
        context.setTaskRow(taskRow);
        Row auditRow = new Row("Schedule_Audit");
        auditRow.set("AUDIT_ID", idSequence.incrementAndGet());
        auditRow.set("SCHEDULE_ID", job.scheduleId);
        auditRow.set("SCHEDULE_NAME", job.scheduleName);
        auditRow.set("TASK_INPUT_ID", job.instanceId);
        auditRow.set("SCHEDULE_START_TIME", System.currentTimeMillis());
        auditRow.set("TASK_EXECUTION_STATUS", "PROCESSING");
        context.setAuditRow(auditRow);
        for (Row input : job.inputs) {
            context.addDefaultTaskInput(input);
        }
        return context;
    }

    private static Row inputRow(Long instanceId, String name, String value) {
        Row row = new Row("Default_Task_Input");
        row.set("INSTANCE_ID", instanceId);
        row.set("VARIABLE_NAME", name);
        row.set("VARIABLE_VALUE", value);
        return row;
    }

    private static long nextDailyTime(int minuteOfDay, long after) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(after);
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() < after) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
