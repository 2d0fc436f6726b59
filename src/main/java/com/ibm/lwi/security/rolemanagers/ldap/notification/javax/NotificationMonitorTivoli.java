/*
 * Subscribes to LDAP persistent-search change notifications for users and groups under a base DN
 * and relays each one to the registered handler tasks. initNotification opens a root context,
 * checks that persistent search is supported, then subscribeForNotifications looks up the base DN
 * twice and registers one NotificationListener per looked-up context, passing this monitor as the
 * callback together with the user or group name attribute. Those listeners turn each JNDI event
 * into an INotificationEvent and call handleNotification here, which forwards it through
 * fireNotificationEvent. stopNotification detaches both listeners and closes their contexts;
 * starting and stopping both run under notificationLock.
 */
package com.ibm.lwi.security.rolemanagers.ldap.notification.javax;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.ldap.LWICtxHandler;
import com.ibm.lwi.security.rolemanagers.ldap.Msg;
import com.ibm.lwi.security.rolemanagers.ldap.Utils;
import com.ibm.lwi.security.rolemanagers.ldap.notification.InvalidConfigurationException;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationHandlerTask;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationMonitor;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.ldap.LdapContext;

/**
 * The notification monitor for Tivoli notification
 *
 * $Id: @(#)48 1.8 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/javax/NotificationMonitorTivoli.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:09 $
 */
public class NotificationMonitorTivoli extends NotificationMonitor implements INotificationListener {
	/** The SCCS version identifier. */
	public static final String _sccs_id = "@(#)48 1.8 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/javax/NotificationMonitorTivoli.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:09";

	private static final Logger logger = Logger.getLogger(NotificationMonitorTivoli.class.getPackage().getName());

	private static final String CLASS_NAME = NotificationMonitorTivoli.class.getName();

	/** OID of the persistent search control */
	private static final String PERSISTENT_SEARCH_TIVOLI_OID = "2.16.840.1.113730.3.4.3";

	/**
	 * User Searching (Standard) 
	 *
	 * Search controls to be used for all user searching
	 */
	public SearchControls userSearchControls;

	/**
	 * Group Searching (Standard) 
	 *
	 * Search controls to be used for all group searching
	 */
	public SearchControls groupSearchControls;

	private LdapContext rootContext;
	/**
	 * Written in subscribeForNotifications and read in stopNotification, both only while
	 * notificationLock is held.
	 */
	private volatile EventDirContext groupContext;
	private volatile EventDirContext userContext;
	private NotificationListener userListener;
	private NotificationListener groupListener;

	/**
	 * Guards initNotification and stopNotification, so a stop cannot run part-way through a
	 * subscription.
	 */
	private Object notificationLock = new Object();

	/**
	 * Initializes the notification monitor. 
	 *
	 * @param env - the Hashtable that holds the properties needed for searching the ldap server.
	 * @param listeners - listeners that may need the notification information.
	 * @param utils - repository-specific operations.
	 * @throws InvalidConfigurationException
	 */
	public NotificationMonitorTivoli(Hashtable<String, String> env, List<NotificationHandlerTask> listeners, Utils utils)
			throws InvalidConfigurationException {
		// The OID is handed to the superclass, which owns the persistent-search check used by
		// initNotification.
		super(PERSISTENT_SEARCH_TIVOLI_OID, listeners, env, utils);

		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = new Object[] { "env: ", Utils.objectToString(env), " listeners: ",
					Utils.concateString(listeners, ", "), " utils: ", utils };
			logger.entering(CLASS_NAME, "constructor", params);
		}

		// A batch size of 1 asks the JNDI provider to return each search result as soon as it
		// arrives instead of collecting a batch first. It is written into the caller's table, so
		// the caller sees the change too.
		env.put(Context.BATCHSIZE, "1");

		// Subtree scope with count and time limits of 0 means no limit. Only the user name
		// attribute is returned, because NotificationListener reads exactly that attribute from
		// each event's binding.
		this.userSearchControls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,
				new String[] { userNameAttrId }, false, false);
		// Same settings as the user controls, but returning only the group name attribute.
		this.groupSearchControls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,
				new String[] { groupNameAttrId }, false, false);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "constructor");
		}
	}

	/** (non-Javadoc)
	 * @see com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationMonitor#initNotification()
	 */
	public void initNotification() throws ConnectionFailedException, BadConfigurationException {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "initNotification");
		}

		synchronized (notificationLock) {
			LdapContext rootContext = null;
			try {
				// This local root context is only used to probe and subscribe. The finally block
				// closes it whether or not subscribing succeeds.
				rootContext = LWICtxHandler.getLdapContext(this.utils.getAlias(), this.env, null, this.utils
						.getProtocol());
				// Checked before any listener is registered, so an unsupported server is reported
				// as a configuration error and nothing is subscribed.
				if (!isPersistentSearchSupported(rootContext)) {
					BadConfigurationException bce = new BadConfigurationException(
							Msg.formatter.getString("ALR1190E_NotificationMonitor_UNSUPPORTED_PERSISTENT_SEARCH_ERR"));
					logger.throwing(NotificationMonitorTivoli.CLASS_NAME, "initNotification", bce);
					throw bce;
				}

				// A ConnectionFailedException from here is not a NamingException, so it skips the
				// catch below and propagates unchanged.
				subscribeForNotifications(rootContext);
			} catch (NamingException ne) {
				ConnectionFailedException cfe = new ConnectionFailedException(
						Msg.formatter.getString("ALR1191E_NotificationMonitor_SUBSCRIPTION_FAILED_ERR"), ne);
				logger.throwing(NotificationMonitorTivoli.CLASS_NAME, "initNotification", cfe);
				throw cfe;
			} finally {
				closeDirContext(rootContext);
			}
		}

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "initNotification");
		}
	}

	/** (non-Javadoc)
	 * @see com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationMonitor#stopNotification()
	 */
	public void stopNotification() {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "stopNotification");
		}

		synchronized (notificationLock) {
			try {
				if (userContext != null && userListener != null) {
					// Each context has its own try block, so a failure while detaching the user
					// listener still lets the group listener be removed.
					userContext.removeNamingListener(userListener);
				}
			} catch (NamingException ne) {
				// Removal errors are logged, not thrown, so stopping always carries on to the
				// close calls.
				logger.logp(Level.SEVERE, CLASS_NAME, "stopNotification", Msg.formatter
						.getString("ALR1198E_NotificationMonitorTivoli_EXCEPTION_DURING_STOPPING_NOTIFICATION_ERR"),
						ne);
			} finally {
				// Closed even when removing the listener failed.
				closeDirContext(userContext);
			}
			try {
				if (groupContext != null && groupListener != null) {
					groupContext.removeNamingListener(groupListener);
				}
			} catch (NamingException ne) {
				logger.logp(Level.SEVERE, CLASS_NAME, "stopNotification", Msg.formatter
						.getString("ALR1198E_NotificationMonitorTivoli_EXCEPTION_DURING_STOPPING_NOTIFICATION_ERR"),
						ne);
			} finally {
				closeDirContext(groupContext);
				closeDirContext(rootContext);
			}
		}

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "stopNotification");
		}
	}

	/**
	 * Adds listeners for both user and group notifications.
	 *
	 * @param rootContext - the rootContext of ldap connection.
	 * @throws ConnectionFailedException
	 */
	private void subscribeForNotifications(LdapContext rootContext) throws ConnectionFailedException {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "subscribeForNotifications", rootContext);
		}

		try {
			// ----------------------------------------------------- 
			// Subscribe for notifications based on supplied filter, 
			// broad search controls and the specified base dn. 
			// Register listeners that call handleNotification 
			// when a notification arrives. 
			// ----------------------------------------------------- 

			// Look up the base DN as the context for user notifications 
			userContext = (EventDirContext) rootContext.lookup(baseDN);
			// The field is assigned before this check. If a later step fails, stopNotification can
			// still find the user context and detach its listener.
			if (userContext == null) {
				ConnectionFailedException cfe = new ConnectionFailedException(Msg.formatter
						.getString("ALR1194E_NotificationMonitorTivoli_FAILED_TO_BIND_TO_BASE_DN_ERR", baseDN));
				logger.throwing(NotificationMonitorTivoli.CLASS_NAME, "subscribeForNotifications", cfe);
				throw cfe;
			}

			// 	Create a listener to receive user notifications 
			userListener = new NotificationListener(this, 10, userNameAttrId);

			// An empty target name registers on the looked-up context itself. Matches are filtered
			// by userFilter within the subtree scope set in the constructor.
			userContext.addNamingListener("", userFilter, userSearchControls, userListener);

			// Bind to the group context 
			rootContext.reconnect(null);
			// A separate context from the user one, so each listener can be removed and each
			// context closed on its own.
			groupContext = (EventDirContext) rootContext.lookup(baseDN);
			if (groupContext == null) {
				ConnectionFailedException cfe = new ConnectionFailedException(Msg.formatter
						.getString("ALR1194E_NotificationMonitorTivoli_FAILED_TO_BIND_TO_BASE_DN_ERR", baseDN));
				logger.throwing(NotificationMonitorTivoli.CLASS_NAME, "subscribeForNotifications", cfe);
				throw cfe;
			}

			// Create a listener to receive group notifications 
			groupListener = new NotificationListener(this, 11, groupNameAttrId);

			// Registered only after the user subscription succeeded. If this step fails, the user
			// listener stays registered until stopNotification is called.
			groupContext.addNamingListener("", groupFilter, groupSearchControls, groupListener);
		} catch (NamingException ne) {
			// The NamingException is kept as the cause. It may come from either lookup, the
			// reconnect, or either registration.
			ConnectionFailedException cfe = new ConnectionFailedException(Msg.formatter
					.getString("ALR1195E_NotificationMonitorTivoli_EXCEPTION_DURING_LISTENERS_INIT_ERR"), ne);
			logger.throwing(NotificationMonitorTivoli.CLASS_NAME, "subscribeForNotifications", cfe);
			throw cfe;
		}

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "subscribeForNotifications");
		}
	}

	/** (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.INotificationListener#handleNotification(
	 * com.ibm.lwi.security.interfaces.INotificationEvent)
	 */
	public void handleNotification(final INotificationEvent event) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "handleNotification", event);
		}

		// Called by both NotificationListener instances, which pass this monitor as their
		// callback, on the JNDI event thread. User and group events therefore share this single
		// dispatch path.
		fireNotificationEvent(event);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "handleNotificationObject");
		}
	}
} // End of class NotificationMonitorTivoli
