package com.ibm.lwi.security.rolemanagers.ldap.notification.sync;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * <p>Allows to listen for changes in the LDAP Directory specified in the configuration. This class extends NotificationMonitor and
 * controls the FilteredListeners needed for this LDAP: one for users and one for groups, each running in its own thread.
 *
 */

public class NotificationMonitorSyncProv extends NotificationMonitor implements INotificationListener {

	public static final String _sccs_id = "@(#)41 1.6 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/sync/NotificationMonitorSyncProv.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:12";

	private static Logger logger = Logger.getLogger(NotificationMonitorSyncProv.class.getPackage().getName());
	private static String CLASS_NAME = NotificationMonitorSyncProv.class.getName();

	private FilteredListener userListener;
	private FilteredListener groupListener;
	private LdapContext rootContext;
	private ExecutorService threadPool;

	/**
	 * Instatiates the Sync Prov Notification Monitor. The constructor takes as parameters the environment, the list of notification listeners
	 * and the utils.
	 * @throws InvalidConfigurationException
	 */
	public NotificationMonitorSyncProv(Hashtable<String, String> env, List<NotificationHandlerTask> listeners, Utils utils) throws InvalidConfigurationException {
		super(FilteredListener.SYNC_PROV_CONTROL_OID, listeners, env, utils);
		if (logger.isLoggable(FINER_LEVEL))
		{
			Object[] params = { "env: ", Utils.objectToString(env),
					" listeners: ", listeners,
					" utils: ", utils };
			logger.entering(CLASS_NAME, "constructor", params);
		}

		// Asks the JNDI provider to hand search results over one at a time, so each change reaches
		// the listener loop when it arrives. This changes the table the caller passed in.
		env.put(Context.BATCHSIZE, "1");

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "constructor");
	}

	/**
	 * Initializes the notificatoin functionality for users and groups.
	 * <ul>
	 * <li>1. If a filteredListener is already initialized and still running, it is kept.</li>
	 * <li>2. Otherwise, on first need, a root context is opened to check that the LDAP supports the persistent search.</li>
	 * <li>3. A FilteredListener is created if none exists yet, and is started in the thread pool.</li>
	 * <li>4. The root context is closed at the end.</li>
	 * </ul>
	 * @throws BadConfigurationException if persistent search is not supported (LDAP just does not support it).
	 * @throws ConnectionFailedException if connection cannot be opened to the LDAP needed to initiate notifications
	 */
	@Override
	public void initNotification() throws ConnectionFailedException, BadConfigurationException
	{
		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "initNotification");
		try
		{
			// 10 and 11 become the object type of every event raised by the user and group
			// listener respectively.
			userListener = initiateFilteredListener(userListener, userFilter, 10, userNameAttrId);
			groupListener = initiateFilteredListener(groupListener, groupFilter, 11, groupNameAttrId);
		}
		catch (NamingException ne)
		{
			ConnectionFailedException cfe = new ConnectionFailedException(Msg.formatter.getString("ALR1191E_NotificationMonitor_SUBSCRIPTION_FAILED_ERR"), ne);
			logger.throwing(CLASS_NAME, "run", cfe);
			throw cfe;
		}
		finally
		{
			closeDirContext(rootContext);
		}

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "initNotification");
	}

	/**
	 * Initializes the FilteredListener given as first parameter. The first parameter can be null, in which case a new FilteredListener is
	 * created. If the given FilteredListener is still running, it is returned as is; otherwise it is started again.
	 *
	 * Each started FilteredListener runs in its own thread.
	 *
	 * @param listener
	 *            The FilteredListener to be initialized.
	 * @param filter
	 *            the LDAP query to be used by the FIlteredListener to search for changes.
	 * @param type
	 *            the object type identified by the current notification manager.
	 * @param nameAttrId
	 * 			The name of the attribute that identify these type of objects.
	 * @return The FilteredListener which was initialized as a result of the current activity.
	 */
	private FilteredListener initiateFilteredListener(FilteredListener listener, String filter, int type, String nameAttrId) throws NamingException, BadConfigurationException
	{
		if (logger.isLoggable(FINER_LEVEL))
		{
			Object[] params = { "listener: ", listener,
					" filter: ", filter,
					" nameAttrId: ", nameAttrId };
			logger.entering(CLASS_NAME, "initiateFilteredListener", params);
		}

		if (listener != null)
		{
			// True means the subscription is still running and any pending stop was cancelled, so
			// the listener is kept rather than started a second time.
			if (listener.reinitNotification())
			{
				if (logger.isLoggable(FINER_LEVEL))
					logger.exiting(CLASS_NAME, "initiateFilteredListener", listener);

				return listener;
			}
		}

		// The persistent search check runs only while rootContext is null, shared by both
		// listeners. initNotification closes the context in its finally block.
		if (rootContext == null)
		{
			rootContext = LWICtxHandler.getLdapContext(utils.getAlias(), env, null, utils.getProtocol());
			if (!isPersistentSearchSupported(rootContext))
			{
				closeDirContext(rootContext);
				BadConfigurationException rte = new BadConfigurationException(Msg.formatter.getString("ALR1190E_NotificationMonitor_UNSUPPORTED_PERSISTENT_SEARCH_ERR"));
				logger.throwing(CLASS_NAME, "initiateFilteredListener", rte);
				throw rte;
			}
		}

		// A stopped listener is restarted as the same object. Its new run waits on singleRunLock
		// while an earlier run is still ending.
		if (listener == null)
			listener = new FilteredListener(filter, type, nameAttrId, this, env, baseDN, utils);

		if (threadPool == null)
			threadPool = Executors.newFixedThreadPool(2);

		threadPool.execute(listener);

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "initiateFilteredListener", listener);

		return listener;
	}

	/**
	 * Causes the FilteredListeners owned by this class to stop - result of stopping the FilteredListener is that the running threads close
	 * their connection to the LDAP server.
	 */
	@Override
	public void stopNotification()
	{
		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "stopNotification");

		// Each listener stops only after its next search result arrives, so its thread can stay
		// blocked until the directory reports another change.
		if (userListener != null)
			userListener.stopNotification();
		if (groupListener != null)
			groupListener.stopNotification();

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "stopNotification");

	}

	/**
	 * Called from the listener pool threads, possibly from both at once.
	 */
	public void handleNotification(INotificationEvent event)
	{
		fireNotificationEvent(event);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// shutdown accepts no new tasks but does not interrupt listeners that are still running.
		if (threadPool != null)
		{
			threadPool.shutdown();
			threadPool = null;
		}

		super.finalize();
	}
}
