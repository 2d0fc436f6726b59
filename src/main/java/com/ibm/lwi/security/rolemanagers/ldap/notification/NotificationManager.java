/*
 * Chooses one of three LDAP change-notification monitors from a configuration property and keeps
 * the list of listener tasks the chosen monitor dispatches to. The constructor only resolves the
 * method. The monitor is built lazily and started when the first listener is added, and it is
 * stopped when a removal empties the list. The listener list is handed to the monitor by reference
 * and is the lock for every add and remove, and the monitor's event dispatch locks the same list,
 * so registration changes and dispatch do not interleave. Listeners are always matched by
 * identity, never by equals.
 */
package com.ibm.lwi.security.rolemanagers.ldap.notification;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.rolemanagers.ldap.Msg;
import com.ibm.lwi.security.rolemanagers.ldap.Utils;
import com.ibm.lwi.security.rolemanagers.ldap.notification.ad.NotificationMonitorAD;
import com.ibm.lwi.security.rolemanagers.ldap.notification.javax.NotificationMonitorTivoli;
import com.ibm.lwi.security.rolemanagers.ldap.notification.sync.NotificationMonitorSyncProv;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class manages notification for the supported notification methods:
 * Active Directory, javax.naming.event and sync.prov.
 */
public class NotificationManager {
    public static final String _sccs_id = "@(#)50 1.6 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/NotificationManager.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:02";

    private static final Logger logger = Logger.getLogger(NotificationManager.class.getPackage().getName());
    private static final String CLASS_NAME = NotificationManager.class.getName();
    private static final Level FINER_LEVEL = Level.FINER;
    private static final String METHOD_NOTIFICATION_ACTIVE_DIRECTORY = "active.directory";
    private static final String METHOD_NOTIFICATION_JAVAX = "javax.naming.event";
    private static final String METHOD_NOTIFICATION_SYNC_PROV = "sync.prov";

    /**
     * Supported notification method.
     */
    private enum NotificationMethod {
        MICROSOFT_AD_NOTIFICATION, /** Microsoft AD notification **/
        JAVA_EVENT_NOTIFICATION, /** Java notification **/
        SYNC_PROV_NOTIFICATION /** sync provider notification */
    }

    /**
     * List of listeners.
     */
    private ArrayList<NotificationHandlerTask> listeners;
    /**
     * Environment
     */
    private Hashtable<String, String> env;
    /**
     * Monitor.
     */
    private NotificationMonitor monitor;

    /**
     * Notification method.
     */
    private NotificationMethod method;

    /**
     * Identifies if the implementation is case sensitive.
     */
    private boolean caseSensitive;

    /**
     * Utility class for filter pre-processing.
     */
    private Utils utils;

    /**
     * Constructor.
     * 
     * @param env
     *            the environment.
     * @param caseSensitive
     *            Indicates whether the ldap implementation is case sensitive.
     * @param utils
     *            utils class has common functions
     */
    public NotificationManager(final Hashtable<String, String> env, final boolean caseSensitive, final Utils utils) {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "constructor", new Object[] { "env: ", Utils.objectToString(env),
                    " caseSensitive: ", caseSensitive, " utils: ", utils });

        // utils is checked first because it is used immediately to read the notification method
        // property.
        if (utils == null) {
            IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(
                    "ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "utils", Utils.class.getName()));
            logger.throwing(CLASS_NAME, "constructor", iae);
            throw iae;
        }
        // env is stored as given, possibly null. The NotificationMonitor constructor replaces a
        // null env with an empty table.
        this.env = env;
        // This same list object is passed to the monitor and is used as the lock in
        // addNotificationListener and removeNotificationListener.
        this.listeners = new ArrayList<NotificationHandlerTask>();
        this.utils = utils;
        // METHOD_NOTIFICATION_JAVAX is passed as the default. The comparison ignores case, so
        // "SYNC.PROV" selects the sync provider monitor. Any value other than the three names
        // fails construction with IllegalArgumentException.
        String notificationMethodString = utils.getProperty(
                "com.ibm.lwi.rolemanager.ldap.notification.method",
                METHOD_NOTIFICATION_JAVAX);
        if (notificationMethodString.equalsIgnoreCase(METHOD_NOTIFICATION_JAVAX)) {
            this.method = NotificationMethod.JAVA_EVENT_NOTIFICATION;
        } else if (notificationMethodString.equalsIgnoreCase(METHOD_NOTIFICATION_ACTIVE_DIRECTORY)) {
            this.method = NotificationMethod.MICROSOFT_AD_NOTIFICATION;
        } else if (notificationMethodString.equalsIgnoreCase(METHOD_NOTIFICATION_SYNC_PROV)) {
            this.method = NotificationMethod.SYNC_PROV_NOTIFICATION;
        } else {

            IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(
                    "ALR1186E_NotificationMethod_ILLEGAL_NOTIFICATION_METHOD_ERR", notificationMethodString));
            logger.throwing(CLASS_NAME, "constructor", iae);
            throw iae;
        }

        this.caseSensitive = caseSensitive;
        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "constructor");
    }

    /**
     * Start the notification monitoring
     * 
     * @throws InvalidConfigurationException
     * @throws ConnectionFailedException
     * @throws BadConfigurationException
     */
    private void startNotification() throws InvalidConfigurationException, ConnectionFailedException,
            BadConfigurationException {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "startNotification");

        // The monitor is created at most once per manager and then reused. After the list has
        // emptied and the monitor has been stopped, a later first add only calls initNotification
        // again on the same instance.
        if (this.monitor == null) {
            if (NotificationMethod.JAVA_EVENT_NOTIFICATION == this.method) {
                // The NotificationMonitor base constructor reads the filter, name and base DN
                // properties and throws InvalidConfigurationException if any is missing or blank.
                // In that case monitor stays null, and the next first-listener add tries again.
                this.monitor = new NotificationMonitorTivoli(this.env, this.listeners, utils);
            } else if (NotificationMethod.MICROSOFT_AD_NOTIFICATION == this.method) {
                this.monitor = new NotificationMonitorAD(this.env, this.listeners, this.caseSensitive, utils);
            } else if (NotificationMethod.SYNC_PROV_NOTIFICATION == this.method) {
                this.monitor = new NotificationMonitorSyncProv(this.env, this.listeners, utils);
            } else {
                InvalidConfigurationException ice = new InvalidConfigurationException(
                        Msg.formatter
                                .getString("ALR1159E_NotificationManager_UNSUPPORTED_NOTIFICATION_TYPE_ERR", method));
                logger.throwing(CLASS_NAME, "startNotificationTread", ice);
                throw ice;
            }
        }

        this.monitor.initNotification();

        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "startNotification");
    }

    /**
     * Add notification listener.
     * 
     * @param listener
     *            listener
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws ConnectionFailedException
     * @throws BadConfigurationException
     */
    public void addNotificationListener(final INotificationListener listener) throws IllegalStateException,
            IllegalArgumentException, ConnectionFailedException, BadConfigurationException {
        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "addNotificationListener", listener);
        }

        // Rejected before taking the lock, so a null listener never starts notification.
        if (listener == null) {
            IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(
                    "ALR1179E_NotificationManager_NULL_NOTIFICATION_LISTENER_ERR"));
            logger.throwing(CLASS_NAME, "addNotificationListener", iae);
            throw iae;
        }

        synchronized (listeners) {
            // No listeners yet so need to start notification.
            if (listeners.size() == 0) {
                try {
                    // Starting comes before the listener is added. If initNotification throws
                    // ConnectionFailedException or BadConfigurationException, the listener is not
                    // added and the list stays empty, so the next add attempts the start again.
                    startNotification();
                } catch (InvalidConfigurationException ice) {
                    // InvalidConfigurationException is checked and is not declared by this method,
                    // so it is rethrown as an unchecked IllegalStateException with the original as
                    // its cause.
                    IllegalStateException ise = new IllegalStateException(ice);
                    logger.throwing(CLASS_NAME, "addNotificationListener", ise);
                    throw ise;
                }
            }

            // Keeps at most one task per listener instance. Adding A twice leaves one task for A,
            // while two distinct listeners that are equal each get their own task.
            if (!containListener(listener)) {
                NotificationHandlerTask task = new NotificationHandlerTask(listener);
                listeners.add(task);
            }
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "addNotificationListener");
        }
    }

    /**
     * Remove the listener
     * 
     * @param listener
     * @throws NotificationListenerNotFoundException
     */
    public void removeNotificationListener(final INotificationListener listener)
            throws NotificationListenerNotFoundException {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "removeNotificationListener", listener);

        if (listener == null) {
            // A null listener is reported as not found, whereas addNotificationListener rejects
            // null with IllegalArgumentException.
            NotificationListenerNotFoundException iae = new NotificationListenerNotFoundException(Msg.formatter.getString(
                    "ALR1179E_NotificationManager_NULL_NOTIFICATION_LISTENER_ERR"));
            logger.throwing(CLASS_NAME, "removeNotificationListener", iae);
            throw iae;
        }
        // Stays false when the list is empty or holds no task for this listener, which leads to
        // the not-found exception below.
        boolean removed = false;

        synchronized (listeners) {
            // With no registered listeners there is nothing to remove or stop.
            if (listeners.size() != 0) {
                removed = removeListener(listener);

                // Only the removal that empties the list stops the monitor. With listeners A and
                // B, removing A leaves notification running, and removing B then stops it. monitor
                // is set here because a task is only added after startNotification returns
                // normally.
                if (listeners.size() == 0)
                    monitor.stopNotification();
            }
        }

        // Thrown after the lock is released.
        if (!removed) {
            NotificationListenerNotFoundException nlnfe = new NotificationListenerNotFoundException(Msg.formatter.getString(
                    "ALR1185E_NotificationManager_LISTENER_NOT_FOUND_ERR"));
            logger.throwing(CLASS_NAME, "removeNotificationListener", nlnfe);
            throw nlnfe;
        }

        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "removeNotificationListener");
    }

    /**
     * Removes the first task whose listener is the same instance. The loop can remove by index
     * because it returns right after the removal. Adds skip duplicates, so at most one task
     * matches.
     */
    private boolean removeListener(final INotificationListener listener) {
        NotificationHandlerTask task;

        for (int i = 0; i < listeners.size(); i++) {
            task = listeners.get(i);
            if (task != null && (listener == task.getListener())) {
                listeners.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan by reference. The only caller, addNotificationListener, holds the listeners lock
     * during the scan and the add that follows.
     */
    private boolean containListener(final INotificationListener listener) {
        NotificationHandlerTask task;

        for (int i = 0; i < listeners.size(); i++) {

            task = listeners.get(i);
            if (task != null && (listener == task.getListener())) {
                return true;
            }
        }

        return false;
    }
}
