package com.adventnet.sym.adsm.common.server.o365;

import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves O365QueueObject session requests one after another on its own thread: each gets a free
 * session of its credential; while every session of the credential is busy the request waits in
 * the queue. A credential that is missing or deleted completes the request without a session.
 */
public class O365QueueHandler extends Thread {

    private static Logger logger = Logger.getLogger("ADMangLogger");

    private static O365QueueHandler queueHandler = null;

    private final LinkedBlockingQueue<O365QueueObject> queue = new LinkedBlockingQueue<O365QueueObject>();

    private O365QueueHandler() {
        super("O365QueueHandler");
        // Daemon, so a thread blocked in take does not keep the JVM running.
        setDaemon(true);
    }

    public static synchronized O365QueueHandler getInstance() {
        // A terminated thread cannot be restarted, so a new instance is made. It has its own,
        // empty queue.
        if (queueHandler == null || queueHandler.getState() == Thread.State.TERMINATED) {
            queueHandler = new O365QueueHandler();
        }
        return queueHandler;
    }

    public synchronized void addToQueue(O365QueueObject queueObject) {
        queue.add(queueObject);
        // Starts the thread on the first request only. Synchronized, because a second start would
        // throw IllegalThreadStateException.
        if (getState() == Thread.State.NEW) {
            start();
        }
    }

    @Override
    public void run() {
        while (true) {
            O365QueueObject queueObject;
            try {
                queueObject = queue.take();
            } catch (InterruptedException e) {
                logger.log(Level.INFO, "O365QueueHandler stopped", e);
                return;
            }
            try {
                // Every request is completed exactly once, with null when there is no usable
                // credential.
                if (queueObject.getCredential() == null || queueObject.getCredential().isDeleted()) {
                    queueObject.complete(null);
                    continue;
                }
                O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(queueObject.getCredential(), queueObject.isAllowedToCreate(),
                        new O365SessionHandler.SessionType[]{queueObject.getSessionType()});
                if (sessionInfo != null) {
                    queueObject.complete(sessionInfo);
                } else {
                    // every session of the credential is busy: try again after the others
                    queue.add(queueObject);
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                logger.log(Level.INFO, "O365QueueHandler stopped", e);
                return;
            } catch (Exception e) {
                // Completing with null ends the requester's wait even when acquiring the session
                // fails.
                logger.log(Level.INFO, "Unable to get a session for the queued request", e);
                queueObject.complete(null);
            }
        }
    }
}
