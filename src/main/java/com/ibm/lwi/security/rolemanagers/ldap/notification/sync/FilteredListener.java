package com.ibm.lwi.security.rolemanagers.ldap.notification.sync;

import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.OperationFailedException;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.ldap.LWICtxHandler;
import com.ibm.lwi.security.rolemanagers.ldap.Msg;
import com.ibm.lwi.security.rolemanagers.ldap.RoleName;
import com.ibm.lwi.security.rolemanagers.ldap.Utils;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationEvent;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationMonitor;
import com.sun.jndi.ldap.Ber;
import com.sun.jndi.ldap.BerDecoder;
import com.sun.jndi.ldap.BerEncoder;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.HasControls;
import javax.naming.ldap.LdapContext;

/**
 * <p>Listens for changes in an LDAP directory by means of a persistent search using the sync provider control. Each change reported by
 * the server is turned into a notification event and passed to the callback.
 *
 * If communication failures are detected, the running subscription ends with an exception.
 *
 */

public class FilteredListener implements Runnable {

	public static final String _sccs_id = "@(#)40 1.6 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/sync/FilteredListener.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:11";

	private static Logger logger = Logger.getLogger(FilteredListener.class.getPackage().getName());
	private static String CLASS_NAME = FilteredListener.class.getName();
	private static final Level FINER_LEVEL = Level.FINER;

	private static final String SYNC_STATE_CONTROL_OID = "1.3.6.1.4.1.4203.1.9.1.2";
	public static final String SYNC_PROV_CONTROL_OID = "1.3.6.1.4.1.4203.1.9.1.1";
	private static final Control SYNC_PROV_CONTROL;

	private static final int SYNC_STATE_ADD = 1;
	private static final int SYNC_STATE_MODIFY = 2;
	private static final int SYNC_STATE_DELETE = 3;

	private static final Control[] SYNC_CONTROLS;

	private static final SearchControls BASIC_CONSTRAINTS;

	private String filter;
	private String nameAttribute;
	private int objectType;
	private volatile boolean closingNotification = false;
	private volatile boolean notificationIsRunning = false;
	private Object notificationLock = new Object();
	private Object singleRunLock = new Object();

	private INotificationListener callback;
	Hashtable<String, String> env;

	private String baseDN;
	private Utils utils;
	SearchControls searchNameConstraints;

	static {
		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "static");

		SYNC_PROV_CONTROL = new SyncControl();
		SYNC_CONTROLS = new Control[] { SYNC_PROV_CONTROL };

		BASIC_CONSTRAINTS = new SearchControls();
		BASIC_CONSTRAINTS.setSearchScope(SearchControls.SUBTREE_SCOPE);
		BASIC_CONSTRAINTS.setTimeLimit(0);

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "static");
	}

	/**
	 * Instatiates the Filtered Listener. A Filter Listener is something like a task-implementation that will look for changes within a specific
	 * portion of the LDAP base and according to well defined criteria (the filter).
	 *
	 * This constructor takes as parameters the filter that is going to be be used to select the directory entries where the changes will be
	 * listened, the object type that represents the entires in the directory, the name of attribute that has the simple name for the entries
	 * (simple name should not contain RDN separator, such as "cn=", or "uid=", etc.), the notification callback, the environment, the base DN
	 * and the utils. A missing utils or callback is rejected with an IllegalArgumentException.
	 */
	public FilteredListener(String filter, int objectType, String nameAttribute, INotificationListener callback, Hashtable<String, String> env, String baseDN, Utils utils)
	{

		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = { "filter: ", filter,
					" objectType: ", objectType,
					" nameAttribute: ", nameAttribute,
					" callback: ", callback,
					" env: ", Utils.objectToString(env),
					" baseDN: ", baseDN,
					" utils: ", utils };
			logger.entering(CLASS_NAME, "constructor", params);
		}

		if (utils == null) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString("ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "utils", Utils.class.getName()));
			logger.throwing(CLASS_NAME, "constructor", iae);
			throw iae;
		}

		if (callback == null) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString("ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "callback",
					INotificationListener.class.getName()));
			logger.throwing(CLASS_NAME, "constructor", iae);
			throw iae;
		}


		this.filter = filter;
		this.objectType = objectType;
		this.nameAttribute = nameAttribute;
		this.callback = callback;
		this.env = env;
		this.baseDN = baseDN;
		this.utils = utils;

		searchNameConstraints = new SearchControls();
		searchNameConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Zero means no time limit, which the persistent search needs because it never completes.
		searchNameConstraints.setTimeLimit(0);
		// The persistent search returns only the name attribute, which is what
		// getNameFromSearchResult reads. BASIC_CONSTRAINTS sets no attribute list because its
		// results are only counted.
		searchNameConstraints.setReturningAttributes(new String [] { nameAttribute });

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "constructor");

	}

	/**
	 * Starts the notification, then closes the root LDAP context that was used to subscribe for notifications.
	 */
	public void run()
	{
		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "run");

		// Only one subscription per instance runs at a time. If the monitor executes this listener
		// again while an earlier run is still ending, the new run waits here.
		synchronized(singleRunLock)
		{
			subscribeForNotification(env);

		}

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "run");
	}

	/**
	 * Clears any pending stop request and reports whether a subscription is still running. When it
	 * returns true the caller keeps this listener, and a running loop that was asked to stop
	 * carries on.
	 */
	public boolean reinitNotification()
	{

		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "reinitNotification");

		synchronized (notificationLock) {
			if (closingNotification)
				closingNotification = false;

			if (logger.isLoggable(FINER_LEVEL))
				logger.exiting(CLASS_NAME, "reinitNotification", notificationIsRunning);

			return notificationIsRunning;
		}
	}

	/**
	 * Requests the running subscription to stop once the next entry is received.
	 */
	public void stopNotification()
	{
		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "stopNotification");

		synchronized(notificationLock)
		{
			closingNotification = true;
		}

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "stopNotification");
	}

	/**
	 * Subscribes to changes in the directory tree based on the filtered specified in the constructor. Since LDAP can have infinite "pull"
	 * in case of a Persistent Search, this method will stay in a "pull" loop as long as communication to LDAP is available.
	 *
	 * This method also invokes the callback each time a change is detected, so that those changes can be further processed.
	 *
	 * @param env
	 *            The environment used when creating the initial root context.
	 * @throws ConnectionFailedException
	 *             if communication with LDAP fails.
	 */
	private void subscribeForNotification(Hashtable<String, String> env) throws ConnectionFailedException {

		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "subscribeForNotification", env);

		LdapContext rootContext = null;
		NamingEnumeration<SearchResult> answer = null;
		synchronized(notificationLock)
		{
			// Marked running before connecting, so reinitNotification called during the connect or
			// the initial skip returns true and no second run is started.
			notificationIsRunning = true;
			// Clears a stop request left from before this run.
			closingNotification = false;
		}

		try {
			rootContext = LWICtxHandler.getLdapContext(utils.getAlias(), env, null, utils.getProtocol());
			answer = performSearchWithInitialResultsCleaning(rootContext);

			// a null answer means the subscription was stopped during the initial search
			if (answer == null)
				return;

			while (true) {
				Object entry = answer.nextElement();

				// The stop flag is checked only after nextElement returns. A stop therefore takes
				// effect when the next result arrives, and that result is dropped without an
				// event.
				synchronized(notificationLock)
				{
					if (closingNotification)
					{
						closingNotification = false;
						notificationIsRunning = false;
						break;
					}
				}

				// Stays -1 when the result carries no sync state control, so the switch below
				// skips it.
				int eventType = -1;

				if (entry instanceof HasControls) {
					try {

						Control[] entryCtls = ((HasControls) entry).getControls();
						if (entryCtls != null) {
							for (int i = 0; i < entryCtls.length; i++) {
								Control ctr = entryCtls[i];
								if ((ctr != null) && SYNC_STATE_CONTROL_OID.equals(ctr.getID())) {
									byte[] bytes = ctr.getEncodedValue();
									BerDecoder dec = new BerDecoder(bytes, 0, bytes.length);

									try {
										int secLength[] = new int[1];
										// The sync state value is a sequence whose first element
										// is the enumerated state. Only that state is read and
										// anything after it is ignored.
										dec.parseSeq(secLength);
										eventType = dec.parseEnumeration();
										break;
									}
									catch (Exception e)
									{
										OperationFailedException ofe = new OperationFailedException(e);
										logger.throwing(CLASS_NAME, "subscribeForNotifications", ofe);
										throw ofe;
									}

								}
							}
						}
					} catch (NamingException e) {
						ConnectionFailedException cfe = new ConnectionFailedException(e);
						logger.throwing(CLASS_NAME, "subscribeForNotifications", cfe);
						throw cfe;
					}
				}
				SearchResult sr = (SearchResult) entry;

				// nextElement declares no NamingException, so a null element is treated as a
				// failed read and ends the subscription.
				if (sr == null) {
					OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString(Msg.NULL_RESULT_FROM_SERVER_ERR));
					logger.throwing(CLASS_NAME, "subscribeForNotifications", ofe);
					throw ofe;
				}

				if (logger.isLoggable(FINER_LEVEL))
					logger.logp(Level.FINER, CLASS_NAME, "subscribeForNotifications", Msg.formatter.getString("ALR1184I_NotificationMonitorAD_NOTIFICATION_EVENT_RECEIVED"), sr.getName());

				String objectName = null;
				int modificationType = -1;
				// process the search result
				switch (eventType) {
				case SYNC_STATE_ADD:
				case SYNC_STATE_MODIFY: {
					// Adds and modifications are both reported as type 1, and deletions as type 2.
					modificationType = 1;
					objectName = getNameFromSearchResult(sr);
					break;
				}
				case SYNC_STATE_DELETE: {
					// For deletions the name comes from the entry's DN, not from the name
					// attribute.
					String relativeName = sr.getName();
					objectName = RoleName.parseDn(relativeName);
					modificationType = 2;
					break;
				}
				// Results without a sync state, or with any other state value, produce no event.
				default:
					continue;
				}

				INotificationEvent event = new NotificationEvent(modificationType, objectType, objectName);

				callback.handleNotification(event);
			}
		} catch (NamingException ne) {
			// run() declares no checked exceptions, so ConnectionFailedException and
			// OperationFailedException are unchecked. Either one ends the pool task.
			ConnectionFailedException rte = new ConnectionFailedException(ne);
			logger.throwing(CLASS_NAME, "subscribeForNotification", ne);
			throw rte;

		} finally {
			// Runs on every exit, including exceptions. Results and context are closed and both
			// flags are reset, so reinitNotification then returns false and the monitor starts
			// this listener again.
			Utils.closeResults(answer);
			NotificationMonitor.closeDirContext(rootContext);
			synchronized (notificationLock) {
				notificationIsRunning = false;
				closingNotification = false;
			}
		}

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "subscribeForNotification");
	}

	/**
	 * Gets the name from the search result, given that the attribute used to get the name is provided by the nameAttribute instance variable.
	 * A failure to find the attribute specified by the nameAttribute variable results in a Runtime exception being thrown.
	 */
	private String getNameFromSearchResult(SearchResult sr) throws NamingException, OperationFailedException {

		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "getNameFromSearchResult", Utils.toLogString(sr));

		Attributes attrs = sr.getAttributes();
		String name = null;

		if (attrs != null)
		{
			Attribute nameAttr = attrs.get(nameAttribute);
			if (nameAttr != null)
			{
				// Only the first value is used when the attribute has several.
				Object nameObj = nameAttr.get(0);
				if (nameObj == null)
				{
					OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR", nameAttr));
					logger.throwing(CLASS_NAME, "subscribeForNotifications", ofe);
					throw ofe;
				}

				name = String.valueOf(nameObj);

				if (logger.isLoggable(FINER_LEVEL))
					logger.exiting(CLASS_NAME, "getNameFromSearchResult", name);

				return name;
			}
			else // Could not find the attribute specified by the nameAttribute. At this point a failure occurs.
			{
				OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR", nameAttribute));
				logger.throwing(CLASS_NAME, "subscribeForNotifications", ofe);
				throw ofe;
			}
		}
		else
		{
			OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR", nameAttribute));
			logger.throwing(CLASS_NAME, "subscribeForNotifications_noattrs", ofe);
			throw ofe;
		}
	}

	private NamingEnumeration<SearchResult> performSearchWithInitialResultsCleaning(LdapContext rootContext) throws NamingException {

		if (logger.isLoggable(FINER_LEVEL))
			logger.entering(CLASS_NAME, "performSearchWithInitialResultsCleaning", rootContext);

		// Plain search without the sync control. It is used only to count the entries that match
		// now, and its results are thrown away.
		NamingEnumeration<SearchResult> foundObjects = rootContext.search(baseDN, filter, BASIC_CONSTRAINTS);

		int objectsCount = 0;
		if (foundObjects != null)
		{
			while(foundObjects.hasMoreElements())
			{
				objectsCount++;
				foundObjects.nextElement();
			}
		}

		// Request controls stay on the context for the operations that follow, so this must come
		// after the counting search. Set earlier, that search would also be persistent and would
		// never finish counting.
		rootContext.setRequestControls(SYNC_CONTROLS);
		NamingEnumeration<SearchResult> answer = rootContext.search(baseDN, filter, searchNameConstraints);

		// A stop requested while the two searches ran is honoured here. Returning null makes the
		// caller end without an error.
		synchronized (notificationLock) {
			if (closingNotification)
			{
				closingNotification = false;
				notificationIsRunning = false;
				Utils.closeResults(answer);
				if (logger.isLoggable(FINER_LEVEL))
					logger.exiting(CLASS_NAME, "performSearchWithInitialResultsCleaning", null);
				return null;
			}
		}

		if (answer == null)
		{

			OperationFailedException nre = new OperationFailedException(Msg.formatter.getString("ALR1434E_FilteredListener_NULL_PERSISTENT_SEARCH_RESULT_ERR"));

			logger.throwing(CLASS_NAME, "performSearchWithInitialResultsCleaning", nre);

			throw nre;
		}

		// The persistent search first returns every entry that already matches and only then
		// reports changes. Dropping as many results as the plain search counted leaves only later
		// changes for the callback. With 5 matching entries, results 1 to 5 are discarded and the
		// 6th is the first change. This relies on both searches seeing the same entries.
		while (objectsCount > 0) {
			answer.nextElement();
			objectsCount--;
			synchronized (notificationLock) {
				if (closingNotification)
				{
					closingNotification = false;
					notificationIsRunning = false;
					Utils.closeResults(answer);
					if (logger.isLoggable(FINER_LEVEL))
						logger.exiting(CLASS_NAME, "performSearchWithInitialResultsCleaning", null);
					return null;
				}
			}
		}

		if (logger.isLoggable(FINER_LEVEL))
			logger.exiting(CLASS_NAME, "performSearchWithInitialResultsCleaning", answer);

		return answer;
	}

	/**
	 * Controls used for persistent search - by default the persistent search is defined as critical.
	 *
	 */
	private static class SyncControl implements Control {

		private static final long serialVersionUID = 1L;

		private static final int LDAP_SYNC_REFRESH_AND_PERSIST = 3;

		private static final byte[] REFRESH_AND_PERSIST_BER_ASN1_BYTES;

		static {
			BerEncoder encoder = new BerEncoder();

			// Encodes a sequence holding only the refreshAndPersist mode and no cookie, so every
			// subscription starts from the full current content.
			encoder.beginSeq(Ber.ASN_SEQUENCE | Ber.ASN_CONSTRUCTOR);

			try {
				encoder.encodeInt(LDAP_SYNC_REFRESH_AND_PERSIST, Ber.ASN_ENUMERATED);
				encoder.endSeq();
			} catch (Exception e) {
				OperationFailedException ofe = new OperationFailedException(e);
				logger.throwing(CLASS_NAME, "SyncControl:static", ofe);
				throw ofe;
			}

			REFRESH_AND_PERSIST_BER_ASN1_BYTES = encoder.getTrimmedBuf();
		}

		public byte[] getEncodedValue() {
			return (REFRESH_AND_PERSIST_BER_ASN1_BYTES);
		}

		public String getID() {
			return (SYNC_PROV_CONTROL_OID);
		}

		/**
		 * Critical, so a server that does not support the control must reject the search rather
		 * than run it as a plain search that ends after the initial entries.
		 */
		public boolean isCritical() {
			return (true);
		}
	}

}
