/*
 * A BlockingQueue whose contents live in the task queue table rather than in memory. add persists
 * a task's DataObject. Every take, poll or peek queries the QUEUED rows again, ranks them and
 * rebuilds task objects until one passes isConditionSatisfied. Taking a task writes RUNNING to its
 * row, which is how a task leaves the queue. One ReentrantLock serialises these reads and claims.
 * Its notEmpty condition wakes waiting workers when add or BGTaskUtil signals a newly queued row,
 * and waits are capped at one minute so time-based conditions get checked again.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceBlockingQueue implements BlockingQueue<DelayedTask> {
    protected Logger logger = Logger.getLogger("DelayedTask");//NoI18N
    private final ReentrantLock lock;
    private final Condition notEmpty;
    /**
     * Longest time a waiting take sleeps before re-reading the table, so tasks whose delay has
     * expired are found without any signal.
     */
    private final Long waitTime = 1L;
    private final TimeUnit waitTimeUnit = TimeUnit.MINUTES;

    public PersistenceBlockingQueue() {
	lock = new ReentrantLock();
	notEmpty = lock.newCondition();
    }

    // Picks the queued task with the highest priority (oldest first) whose run condition is satisfied
    private DelayedTask getNextElement( boolean changeStatus ) {
        DelayedTask element = null;
        SelectQuery sq;
        Criteria crit;
        DataObject dObj;
        try{
            sq = new SelectQueryImpl(Table.getTable(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE));
            // Only QUEUED rows are candidates. RUNNING, COMPLETED, SUSPENDED and FAILED rows stay
            // in the table but are skipped.
            crit = new Criteria(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE , "STATUS"), DelayedTask.QUEUED, 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE , "TASK_QUEUE_ID"));
            sq.addSelectColumn(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE , "PRIORITY"));
            sq.addSelectColumn(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE , "QUEUED_TIME"));

            dObj = CommonUtil.getPersistence().get(sq);
            if(dObj == null || dObj.isEmpty()) {
                return element;
            }

            //Trying to get the Top Element for Processing
            SortColumn prioritySortCol = new SortColumn(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE , "PRIORITY"),false);
            SortColumn timeSortCol = new SortColumn(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE , "QUEUED_TIME"),true);
            // Sorts by priority descending, then queue time ascending. Rows (10, t=100), (25,
            // t=200) and (10, t=50) are tried in the order 25/200, 10/50, 10/100.
            dObj.sortRows(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, new SortColumn[]{prioritySortCol, timeSortCol});

            Iterator itr = dObj.getRows(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE);
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                Long delayedTaskId = (Long) r.get(BGTaskConstants.DELAYED_TASK_ID);
                DelayedTask temp = DelayedTaskUtil.getTaskObject(delayedTaskId);  
                // A row is passed over if getTaskObject returns null or its conditions are not yet
                // met, so a lower-ranked row can still run.
                if( temp != null && temp.isConditionSatisfied()) {
                    element = temp;
                    break;
                } 
            } 
            // The chosen row is marked RUNNING while the lock is held, which keeps a second worker
            // on this queue from claiming the same task.
            if(changeStatus && element !=null) {
                BGTaskUtil.updateStatus(element.getDelayedTaskId(),DelayedTask.RUNNING);
            }
 
        } catch(Exception e) {
            // Any failure, including one in the status update after a task was chosen, is logged
            // and reported as no element.
            logger.log(Level.SEVERE, "Error getting element from queue"); //No i18N
            return null;
        }
        return element;
    }


    @Override
    public DelayedTask poll() {
        lock.lock();
        try {
            // Claims a task without waiting. null means nothing is runnable right now, even if
            // queued rows exist.
            DelayedTask element = getNextElement(true);
            return element;
        }finally {
            lock.unlock();
        }
    }


    @Override
    public DelayedTask take() throws InterruptedException {
        lock.lockInterruptibly();
        DelayedTask element = null;
        try {
            // Loops until a runnable task appears. Each await ends on a signal or after one
            // minute, and the table is queried again either way.
            while(( element = getNextElement(true)) == null ) {
                notEmpty.await(waitTime, waitTimeUnit);  // Put the thread on waiting until the queue has one element
            }
        } catch(InterruptedException ie) {
            throw ie;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return element;
    }

    //Every time a task object is added DB will store
    @Override
    public boolean add(DelayedTask element) {
        if(element == null) {
            throw new NullPointerException();
        }
        lock.lock();
        try {
            // The task's own DataObject is what gets written, so its row must already carry QUEUED
            // status for getNextElement to find it.
            DataObject dObj = element.getDataObject();
            // These checks sit inside the try, so a missing or empty DataObject is caught and
            // becomes a false return; only a null task throws out of add.
            if(dObj == null) {
                throw new NullPointerException();
            }
            if(dObj.isEmpty()) {
                throw new Exception("DataObject is empty while adding to queue");
            }
            DataAccess.update(dObj);
            // Wakes one waiting worker, which still has to pass isConditionSatisfied before the
            // task runs.
            notEmpty.signal();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    public int size() {
        // Counts QUEUED rows with a COUNT query, whether or not their conditions are met; returns
        // 0 if the query fails.
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE));
            Column col = Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, "TASK_QUEUE_ID");
            Criteria crit = new Criteria(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE , "STATUS"), DelayedTask.QUEUED, 0);
            sq.addSelectColumn(col.count());
            sq.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq,connection);
            while (dataSet.next()) {
                count = (Integer)dataSet.getValue(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and connection come straight from RelationalAPI, so they are closed on
            // both the success and the error path.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    protected void triggerNotEmptySignal() {
        // Signalling a Condition requires holding its lock, so the lock is taken here. BGTaskUtil
        // calls this after a status changes to QUEUED and after a rejection.
        if(!Thread.holdsLock(lock)) {
            lock.lock();
            try{
                notEmpty.signal();
            }finally {
                lock.unlock();
            }
        } else {
           notEmpty.signal();
        }
        
    }


    @Override
    public boolean addAll(Collection<? extends DelayedTask> collection) {
        return false;
    }


    @Override
    public void clear() {
    }


    @Override
    public boolean containsAll(Collection<?> collection) {
        return false;
    }


    @Override
    public DelayedTask element() {
        // Same selection as peek, but throws NoSuchElementException instead of returning null.
        DelayedTask task = peek();
        if(task == null){
            throw new NoSuchElementException();
        }
        return task;   
    }


    @Override
    public DelayedTask peek() {
      /* Check for Pre Condiditon */
        lock.lock();
        try {
            // false leaves the row QUEUED, so peek reports the next runnable task without claiming
            // it.
            DelayedTask element = getNextElement(false);
            return element;
        }finally {
            lock.unlock();
        }    
    }


    @Override
    public boolean isEmpty() {
        // Based on size, so the queue counts as non-empty while queued tasks still wait on time or
        // dependencies, even when peek returns null.
        if(size()>0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Iterator<DelayedTask> iterator() {
        return null;
    }


    @Override
    public DelayedTask remove() {
        // Claims a task the same way poll does, and throws NoSuchElementException when nothing is
        // runnable.
        DelayedTask task = poll();
        if(task!=null) {
            return task;
        }else{
            throw new NoSuchElementException();
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return false;
    }


    @Override
    public boolean retainAll(Collection<?> collection) {
        return false;
    }


    @Override
    public Object[] toArray() {
        return null;
    }


    @Override
    public <T> T[] toArray(T[] array) {
        return null;
    }

    @Override
    public boolean contains(Object object) {
        boolean isPresent = false;
        try {
            // An argument that is not a task fails this cast and, like any other error, yields
            // false.
            DelayedTask dObj = (DelayedTask) object;
            Long delayedTaskId = dObj.getDelayedTaskId();
            // Looks up the task's row by id whatever its status, so running or completed tasks
            // still count as present.
            Criteria crit = new Criteria(Column.getColumn(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, "TASK_QUEUE_ID"), delayedTaskId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE, crit);
            if( dataObj == null || dataObj.isEmpty()) {
                isPresent = false;
            } else {
                isPresent = true;
            }
            return isPresent; 
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int drainTo(Collection<? super DelayedTask> collection) {
        return 0;
    }


    @Override
    public int drainTo(Collection<? super DelayedTask> collection, int maxCount) {
        return 0;
    }


    @Override
    public boolean offer(DelayedTask task) {
        try {
            // A null task makes add throw; that exception is caught here and reported as false.
            return add(task);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error adding to queue "+e.getMessage()); //No I18N
            return false;
        }
    }


    @Override
    public boolean offer(DelayedTask task, long timeout, TimeUnit unit) throws InterruptedException {
        // The timeout is not used, because add never waits for capacity.
        return offer(task);
    }

    @Override
    public DelayedTask poll(long timeout, TimeUnit timeUnit) throws InterruptedException {
        // The timeout is converted to nanoseconds once. awaitNanos returns the time left, so a 2 s
        // timeout signalled after 0.5 s leaves about 1.5 s for the next wait.
        long nano = timeUnit.toNanos(timeout);
        lock.lockInterruptibly();
        DelayedTask element = null;
        try {
            while (( element = getNextElement(true)) == null ) {
                // Returns null once the time is used up, but only after a last query has found
                // nothing.
                if (nano <= 0)
                    return null;
                nano = notEmpty.awaitNanos(nano);
            }
        } finally {
            lock.unlock();
        }
        return element;
    }

    @Override
    public void put(DelayedTask task) throws InterruptedException {
        try {
            // put never blocks. Exceptions from add are logged rather than thrown.
            add(task);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error adding to queue "+e.getMessage()); //No I18N
        }
    }


    @Override
    public int remainingCapacity() {
        // Reported as unbounded, because rows are limited only by the table.
        return Integer.MAX_VALUE;
    }


    @Override
    public boolean remove(Object object) {
        return contains(object);
    }
  
}
