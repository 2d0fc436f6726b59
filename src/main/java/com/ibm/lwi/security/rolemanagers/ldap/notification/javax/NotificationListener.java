package com.ibm.lwi.security.rolemanagers.ldap.notification.javax;

import com.ibm.lwi.security.exceptions.OperationFailedException;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.rolemanagers.ldap.Msg;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;
import javax.naming.ldap.UnsolicitedNotificationEvent;
import javax.naming.ldap.UnsolicitedNotificationListener;

/**
 * The notification listener for Tivoli notification
 *
 * $Id: @(#)47 1.3 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/javax/NotificationListener.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:07 $
 */
public class NotificationListener implements UnsolicitedNotificationListener, ObjectChangeListener,
		NamespaceChangeListener {
	/** The SCCS version identifier. */
	public static final String _sccs_id = "@(#)47 1.3 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/javax/NotificationListener.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:07";

	/**
	 * Named after the package, so this logger is shared with the other classes in it, including
	 * NotificationMonitorTivoli.
	 */
	private static final Logger logger = Logger.getLogger(NotificationListener.class.getPackage().getName());

	private static final String CLASS_NAME = NotificationListener.class.getName();
	private static final Level FINER_LEVEL = Level.FINER;

	private INotificationListener callback;
	private int listenerType;
	private String nameAttributeID;

	/**
	 * Initializes the notification listener.
	 *
	 * @param notificationCallback - unique per each listener, for all notifications received
	 *        notificationCallback is called.
	 * @param type - the type of listener (User, Group)
	 * @param nameAttribute - the id of the attribute that holds the user/group unique identifier
	 */
	public NotificationListener(INotificationListener notificationCallback, int type, String nameAttribute) {
		// The guard skips building the parameter array unless FINER tracing is enabled.
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = new Object[] { "notificationCallback", notificationCallback, "type", type };
			logger.entering(CLASS_NAME, "constructor", params);
		}

		this.callback = notificationCallback;
		this.listenerType = type;
		this.nameAttributeID = nameAttribute;

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "constructor");
		}
	}

	/**
	 * UnsolicitedNotificationListener method
	 *
	 * No operation; unsolicited notifications are ignored.
	 */
	public void notificationReceived(UnsolicitedNotificationEvent evt) {
	}

	/**
	 * NamingListener method
	 *
	 * Called when a NamingException occurs while listening; rethrows it wrapped
	 * in an OperationFailedException.
	 */
	public void namingExceptionThrown(NamingExceptionEvent evt) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "namingExceptionThrown", evt);
		}

		// NamingListener methods cannot declare checked exceptions, so OperationFailedException
		// must be unchecked for this throw to compile. The cause is the event's NamingException.
		OperationFailedException ofe = new OperationFailedException(
				Msg.formatter.getString("ALR1158E_NotificationListener_EXEPTION_WHILE_LISTENING_ERR"), evt
						.getException());
		logger.throwing(NotificationListener.CLASS_NAME, "namingExceptionThrown", ofe);
		throw ofe;
	}

	/**
	 * ObjectChangeListener method
	 *
	 * Called when an object is changed in the LDAP server.
	 */
	public void objectChanged(NamingEvent evt) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "objectChanged", evt);
		}

		// The new binding is read as a SearchResult. It carries only the attributes requested by
		// the search controls, which the monitor limits to the name attribute.
		SearchResult newBinding = (SearchResult) evt.getNewBinding();
		Attributes attrs = newBinding.getAttributes();
		// Event type 1 is used for changes, additions and renames alike. Only removal uses 2.
		handleNotification(1, attrs);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "objectChanged", evt);
		}
	}

	/**
	 * NamespaceChangeListener method
	 *
	 * Called when a new entry is added. Reported with the same event type as a change.
	 */
	public void objectAdded(NamingEvent evt) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "objectAdded", evt);
		}

		SearchResult newBinding = (SearchResult) evt.getNewBinding();
		Attributes attrs = newBinding.getAttributes();
		handleNotification(1, attrs);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "objectAdded");
		}
	}

	/**
	 * NamespaceChangeListener method
	 *
	 * Called when an entry is removed.
	 */
	public void objectRemoved(NamingEvent evt) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "objectRemoved", evt);
		}

		// A removed entry has no new binding, so the name is taken from the old binding.
		SearchResult oldBinding = (SearchResult) evt.getOldBinding();
		Attributes attrs = oldBinding.getAttributes();
		handleNotification(2, attrs);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "objectRemoved");
		}
	}

	/**
	 * NamespaceChangeListener method
	 *
	 * Called when an object is renamed in the LDAP server.
	 */
	public void objectRenamed(NamingEvent evt) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "objectRenamed", evt);
		}

		// A rename is reported as a change. The name is read from the entry as it is after the
		// rename.
		SearchResult newBinding = (SearchResult) evt.getNewBinding();
		Attributes attrs = newBinding.getAttributes();
		handleNotification(1, attrs);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "objectRenamed");
		}
	}

	/**
	 * Conveys the notification to the callback.
	 *
	 * @param eventType - the type of the event
	 * @param attributes - the attributes of the affected entry
	 */
	public void handleNotification(int eventType, Attributes attributes) {
		// The name attribute must be present with a non-null first value. Otherwise an
		// OperationFailedException naming that attribute is thrown and the callback is not called.
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = new Object[] { "eventType", String.valueOf(eventType), "attributes", attributes };
			logger.entering(CLASS_NAME, "handleNotification", params);
		}

		Attribute nameAttr = attributes.get(nameAttributeID);

		// The first value of the name attribute identifies the user/group
		String name = null;
		if (nameAttr != null) {
			INotificationEvent event = null;
			try {
				// Only the first value is used. Any further values of a multi-valued name
				// attribute are ignored.
				Object nameObj = nameAttr.get(0);
				if (nameObj != null) {
					name = String.valueOf(nameObj);
				} else {
					// A null first value is reported with the same message as a missing attribute.
					OperationFailedException ofe = new OperationFailedException(
							Msg
									.formatter
									.getString(
											"ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR",
											nameAttributeID));
					logger.throwing(CLASS_NAME, "handleNotification", ofe);
					throw ofe;
				}

				// The callback runs on the thread that delivered the naming event, before this
				// method returns.
				event = new NotificationEvent(eventType, listenerType, name);
				callback.handleNotification(event);
			} catch (NamingException ne) {
				// Any NamingException raised while reading the value is wrapped with the same
				// message, keeping it as the cause.
				OperationFailedException ofe = new OperationFailedException(
						Msg
								.formatter
								.getString(
										"ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR",
										nameAttributeID), ne);
				logger.throwing(CLASS_NAME, "handleNotification", ofe);
				throw ofe;
			}
		} else {
			// The entry has no attribute with the configured name ID.
			OperationFailedException ofe = new OperationFailedException(
					Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR",
							nameAttributeID));
			logger.throwing(CLASS_NAME, "handleNotification", ofe);
			throw ofe;
		}

		// Exit is traced only on success. Failures are traced through logger.throwing above.
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "handleNotification");
		}
	}
} // End of class NotificationListener
