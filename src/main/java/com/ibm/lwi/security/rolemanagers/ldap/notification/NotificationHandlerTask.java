/*
 * Queues notification events for one listener and delivers one event per run. A monitor appends an
 * event with addEvent and then submits this task to its executor, and each run takes the oldest
 * queued event and passes it to the listener. Events wait in the queue when additions get ahead of
 * runs, and they are still delivered in the order they were added.
 */
package com.ibm.lwi.security.rolemanagers.ldap.notification;

import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.rolemanagers.ldap.Msg;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationHandlerTask implements Runnable {
    public static final String _sccs_id = "@(#)05        1.3  src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/NotificationHandlerTask.java, lwi_security, 53lwi811, 1127A_53lwi811 6/16/11 16:14:20";
    private static Logger logger = Logger.getLogger(NotificationHandlerTask.class.getPackage().getName());
    private static String CLASS_NAME = NotificationHandlerTask.class.getName();
    private static final Level FINER_LEVEL = Level.FINER;
    private LinkedList<INotificationEvent> events;
    private INotificationListener targetListener;

    public NotificationHandlerTask(INotificationListener listener) {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "constructor",
		listener);

        targetListener = listener;
        events = new LinkedList<INotificationEvent>();

        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "constructor");
    }

    public void addEvent(INotificationEvent event) {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "addEvent",
                    event);

        // Appended at the tail, while run takes from the head, so the listener sees events first
        // in, first out.
        events.addLast(event);

        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "addEvent");
    }

    public void run() {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "run");

        try {
            // Consumes exactly one event per run. If the queue is empty, removeFirst throws
            // NoSuchElementException, which the catch below logs the same way as a listener
            // failure.
            targetListener.handleNotification(events.removeFirst());
        } catch (Throwable e) {
	    // Any Throwable from the listener is logged at WARNING and not rethrown, so a failing
	    // listener does not propagate the error into the executor thread.
	    logger.logp(Level.WARNING, CLASS_NAME, "run",
	    	Msg.formatter.getString("ALR1430E_NotificationHandlerTask_FAILED_TO_PASS_EVENT_TO_LISTENER_ERR"), e);
        }

        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "run");
    }

    /**
     * The manager compares this against a listener by identity to find or remove the task for that
     * listener.
     */
    protected INotificationListener getListener() {
        return targetListener;
    }
}
