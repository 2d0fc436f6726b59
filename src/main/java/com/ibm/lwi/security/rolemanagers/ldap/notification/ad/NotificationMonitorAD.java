/*
 * Watches an Active Directory subtree for changes to users and groups and turns each change into a
 * notification event for the registered listeners. initNotification starts a background thread
 * whose run method opens a context, checks that the server supports persistent search, and calls
 * subscribeForNotifications, which runs a subtree search under baseDN with the notify and
 * show-deleted controls and then blocks reading results. Each result is classified as a user or a
 * group, either by LdapFilter matchers built in initParser or by a follow-up search on the
 * object's GUID. The name of the matched entry becomes an event marked deleted or modified.
 * initNotification, stopNotification and the worker share closingNotification and
 * notificationIsRunning under notificationLock, so a new worker starts only when none is marked
 * running. The static helpers render the binary objectGUID as escaped bytes for filters or as the
 * dashed string used in <GUID=...> names.
 */
package com.ibm.lwi.security.rolemanagers.ldap.notification.ad;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.OperationFailedException;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.ldap.LWICtxHandler;
import com.ibm.lwi.security.ldap.parsing.FilterParsingException;
import com.ibm.lwi.security.ldap.parsing.LdapFilter;
import com.ibm.lwi.security.ldap.parsing.LdapFilterParser;
import com.ibm.lwi.security.rolemanagers.ldap.Msg;
import com.ibm.lwi.security.rolemanagers.ldap.Utils;
import com.ibm.lwi.security.rolemanagers.ldap.notification.InvalidConfigurationException;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationEvent;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationHandlerTask;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationMonitor;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * The {@link NotificationMonitor} implementation intended for Active Directory.
 * 
 */
public class NotificationMonitorAD extends NotificationMonitor implements Runnable {
	public static final String _sccs_id = "@(#)31 1.10 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/ad/NotificationMonitorAD.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:06"; //$NON-NLS-1$

	/**
	 * Global <code>Logger</code> identifier (package name).
	 */
	private final static Logger logger = Logger.getLogger(NotificationMonitorAD.class.getPackage().getName());

	private final static String CLASS_NAME = NotificationMonitorAD.class.getName(); 
	
	/**
	 * The Persistent Search object identifier.
	 */
	private static final String PERSISTENT_SEARCH_AD_OID = "1.2.840.113556.1.4.528";//$NON-NLS-1$

	/**
	 * Requested with every notification; it is read back as a byte[] because the constructor lists
	 * it as a binary attribute.
	 */
	private static final String OBJECT_GUID_ATTRIBUTE_STR = "objectGUID";//$NON-NLS-1$

	/**
	 * Read from each notification to decide whether the event is a deletion; the value is compared
	 * to TRUE_STR ignoring case.
	 */
	private static final String IS_DELETED_ATTRIBUTE_STR = "isDeleted";//$NON-NLS-1$
	
	/**
	 * JNDI environment property that names attributes to be returned as byte[] instead of String;
	 * the GUID casts in this class depend on it.
	 */
	private static final String BINARY_ATTRIBUTE_STR = "java.naming.ldap.attributes.binary";//$NON-NLS-1$

	/**
	 * Attributes requested in server-based mode, where the name is fetched later by a GUID search;
	 * initParser also copies them into parserAttributes.
	 */
	private static final String[] AD_BASE_ATTRIBUTE_AR = {OBJECT_GUID_ATTRIBUTE_STR, IS_DELETED_ATTRIBUTE_STR};
	
	/**
	 * Type detection method configuration parameter: use server side filtering 
	 */
	private static final String SERVER_BASED_STR = "ldap.server.based";//$NON-NLS-1$
	
	/**
	 * Type detection method configuration parameter: use build in parser
	 */
	private static final String INTERNAL_STR = "internal";//$NON-NLS-1$

	/**
	 * Persistent search request control.
	 */
	private static final NotifyControl NOTIFY_CONTROL = new NotifyControl();
	
	/**
	 * Request control that makes deleted objects visible.
	 */
	private static final DeletedControl DELETE_CONTROL = new DeletedControl();
	
	/**
	 * Shared by the GUID lookups and by retrieveDeletedObject, which set it as the only request
	 * control on their own short-lived contexts.
	 */
	private static final Control[] DELETE_CONTROLS = new Control[] {DELETE_CONTROL};

	/**
	 * Filter pieces for the server-based lookup; with escaped GUID G and user filter F they form
	 * (&(objectGUID=G)F).
	 */
	private static final String GUID_FILER_PREFIX = "(objectGUID=";//$NON-NLS-1$
	private static final String AND_FILER_PREFIX = "(&";//$NON-NLS-1$
	private static final String RIGHT_BRACKET = ")";//$NON-NLS-1$
	/**
	 * Wraps the dashed GUID string into a name that retrieveDeletedObject passes straight to
	 * getAttributes.
	 */
	private static final String GUID_STRING_PREFIX = "<GUID=";//$NON-NLS-1$
	private static final String RIGHT_GUID_BRACKET = ">";//$NON-NLS-1$
	private static final String BACKSLASH_STR = "\\";//$NON-NLS-1$
	private static final String ZERO_STR = "0";//$NON-NLS-1$
	private static final String MINUS_STR = "-";//$NON-NLS-1$

	/**
	 * Masks a signed byte to its 0..255 value; anything at or below F_INT needs a leading zero to
	 * stay two hex digits.
	 */
	private static final int FF_INT = 0xff;
	private static final int F_INT = 0x0f;
	
	/**
	 * True when the type detection method is "internal"; chooses between local matching of
	 * returned attributes and per-event server searches.
	 */
	private boolean useParser = false;
	
	/**
	 * Built by initParser from userFilter and tested first, so an entry that matches both matchers
	 * counts as a user.
	 */
	private LdapFilter usersMatcher;
	
	/**
	 * Set only in parser mode: the attributes both matchers need, then the two base attributes,
	 * then the user and group name attributes.
	 */
	private String[] parserAttributes;
	
	private LdapFilter groupsMatcher;
	
	/**
	 * Set only in server-based mode: returns just the two name attributes from a subtree search
	 * under baseDN.
	 */
	private SearchControls guidObjectSearchControls;
	
	/**
	 * Set by stopNotification and cleared by initNotification or by the worker when it honors the
	 * stop; volatile, and always written under notificationLock.
	 */
	private volatile boolean closingNotification = false;
	
	/**
	 * True from the moment initNotification starts a worker until that worker finishes, either by
	 * honoring a stop or by ending with an exception.
	 */
	private volatile boolean notificationIsRunning = false;
	
	/**
	 * Guards every read-modify-write of the two flags above, so a start and a stop from different
	 * threads cannot both miss each other.
	 */
	private Object notificationLock = new Object();

	/**
	 * Creates new <code>NotificationMonitorAD</code> objects.
	 * 
	 * @param env - <code>Hashtable</code> object with LDAP connector configuration
	 * parameters.
	 * @param listeners - the <code>List</code> containing notification events
	 * listeners.  
	 * @param caseSensitive - sets case sensitive mode of the build in parser.
	 * @param utils - <code>Utils</code> object from which the monitor
	 * can obtain data about the environment configuration.
	 * 
	 * @throws InvalidConfigurationException - when the LDAP connector
	 * notification mechanism configuration is invalid.
	 */
	public NotificationMonitorAD(Hashtable<String, String> env, List<NotificationHandlerTask> listeners, boolean caseSensitive, Utils utils) throws InvalidConfigurationException {
		// The persistent search OID goes to the superclass; userFilter, groupFilter, baseDN and
		// the name attribute ids used below are inherited from it.
		super(PERSISTENT_SEARCH_AD_OID, listeners, env, utils);
		
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = new Object[] {"env: ", Utils.objectToString(env), " listeners: ", listeners, " caseSensitive: ", String.valueOf(caseSensitive), " utils: ", utils};				                     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		    logger.entering(NotificationMonitorAD.CLASS_NAME,"constructor", params); //$NON-NLS-1$
		}
		
		// Must be in the environment before any context is opened, so that every context created
		// later returns objectGUID as raw bytes.
		this.env.put(BINARY_ATTRIBUTE_STR, OBJECT_GUID_ATTRIBUTE_STR);
		
		String typeDetectionStr = utils.getProperty( 
				"com.ibm.lwi.rolemanager.ldap.notification.type.detection.method", //$NON-NLS-1$
				SERVER_BASED_STR);
		
		// Only the two known methods are accepted, ignoring case; an absent property falls back to
		// the server-based default, and any other value fails construction.
		if ( (!SERVER_BASED_STR.equalsIgnoreCase(typeDetectionStr)) && (!INTERNAL_STR.equalsIgnoreCase(typeDetectionStr))) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(Msg.ILLEGAL_TYPE_DETECTION_METHOD_ERR, typeDetectionStr));
			logger.throwing(CLASS_NAME, "parseDetectionMethod", iae); //$NON-NLS-1$
			throw iae;
		}
		
		this.useParser = INTERNAL_STR.equalsIgnoreCase(typeDetectionStr);
		
		// Only one mode's state is built: the matchers and parserAttributes for the parser, or
		// guidObjectSearchControls for server-based lookups.
		if (useParser) {
			initParser(caseSensitive);
		} else {
			guidObjectSearchControls = new SearchControls();
			guidObjectSearchControls.setReturningAttributes(new String[] {userNameAttrId, groupNameAttrId});
			guidObjectSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		}
		
		if (logger.isLoggable(FINER_LEVEL)) {
		    logger.exiting(NotificationMonitorAD.CLASS_NAME, "constructor"); //$NON-NLS-1$
		}

	}
	
	@Override
	public void initNotification() {
		
        if (logger.isLoggable(FINER_LEVEL)) {
        	logger.entering(NotificationMonitorAD.CLASS_NAME, "initNotification"); //$NON-NLS-1$
        }
        
        // If no worker is marked running a new thread is started; if one is running but was asked
        // to stop and has not yet reacted, clearing the flag lets it keep going instead of
        // starting a second thread.
        synchronized (notificationLock) {
        	if (! notificationIsRunning ) {
        		notificationIsRunning = true;
        		closingNotification = false;
                Thread th = new Thread(this);
                th.start();
        	} else if (notificationIsRunning && closingNotification) {
        		closingNotification = false;
        	}
        }
        
        if (logger.isLoggable(FINER_LEVEL)) {
        	logger.exiting(NotificationMonitorAD.CLASS_NAME, "initNotification"); //$NON-NLS-1$
        }
        
	}

	@Override
	public void stopNotification() {		
		
        if (logger.isLoggable(FINER_LEVEL)) {
        	logger.entering(NotificationMonitorAD.CLASS_NAME, "stopNotification"); //$NON-NLS-1$
        }
        
        synchronized (notificationLock) {
        	// Only raises the flag; the worker checks it once the search has been issued and after
        	// each notification arrives, so the stop takes effect when the next change event is
        	// received.
        	closingNotification = true;
        }
        
        if (logger.isLoggable(FINER_LEVEL)) {
        	logger.exiting(NotificationMonitorAD.CLASS_NAME, "stopNotification");			 //$NON-NLS-1$
        }
        
	}

	@Override
	public void run() {
		
        if (logger.isLoggable(FINER_LEVEL)) {
        	logger.entering(NotificationMonitorAD.CLASS_NAME, "run"); //$NON-NLS-1$
        }

        LdapContext rootContext = null;
        boolean subscriptionEnded = false;
        
		try {

            // Uses the alias and protocol from utils and the environment that already carries the
            // binary GUID setting.
            rootContext =
            	LWICtxHandler.getLdapContext(utils.getAlias(), env, null, utils.getProtocol());
            
            // the server must support persistent search
            if (! isPersistentSearchSupported(rootContext)) {
        	    BadConfigurationException bce = 
        		    new BadConfigurationException(Msg.formatter.getString("ALR1190E_NotificationMonitor_UNSUPPORTED_PERSISTENT_SEARCH_ERR")); //$NON-NLS-1$
			    logger.throwing(CLASS_NAME, "run", bce); //$NON-NLS-1$
			    throw bce;
            }

            // Blocks for the life of the subscription and returns normally only after it has
            // already cleared notificationIsRunning itself.
            subscribeForNotifications(rootContext);
            subscriptionEnded = true;

		} catch (NamingException ne) {
			OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString("ALR1191E_NotificationMonitor_SUBSCRIPTION_FAILED_ERR"), ne); //$NON-NLS-1$
			logger.throwing(CLASS_NAME, "run", ofe);			 //$NON-NLS-1$
        	throw ofe;
		} finally {
			// The root context is closed on every exit; when the subscription ended by an
			// exception the running flag is cleared here so a later initNotification can start
			// again.
			closeDirContext(rootContext);
			if (!subscriptionEnded) {
				// an error ended the subscription: a later initNotification starts a new one
				synchronized (notificationLock) {
					notificationIsRunning = false;
				}
			}
		}
        
        if (logger.isLoggable(FINER_LEVEL)) {
        	logger.exiting(NotificationMonitorAD.CLASS_NAME, "run"); //$NON-NLS-1$
        }

	}
	
	/**
	 * Initializes the build in parser.
	 * 
	 * @param caseSensitive - sets case sensitive mode.
	 * 
	 * @throws BadConfigurationException - if some mandatory configuration parameter was missing or invalid
	 */
	private void initParser(boolean caseSensitive) throws BadConfigurationException {
        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "initParser", Boolean.valueOf(caseSensitive)); //$NON-NLS-1$
        }
		// Both filters use the same case sensitivity, so user and group matching follow the same
		// rule.
		LdapFilterParser parser = new LdapFilterParser(caseSensitive);
		
		try {
			usersMatcher = parser.parseFilter(userFilter);
		} catch (FilterParsingException fpe) {
			BadConfigurationException bce = new BadConfigurationException(Msg.formatter.getString("ALR1188E_NotificationMonitorAD_FAILED_TO_PARSE_USER_FILTER_ERR", userFilter, "com.ibm.lwi.rolemanager.ldap.filters.users"), fpe); //$NON-NLS-1$ //$NON-NLS-2$
			logger.throwing(CLASS_NAME, "constructor", bce);//$NON-NLS-1$
			throw bce;
		}
		
		try {
			groupsMatcher = parser.parseFilter(groupFilter);
		} catch (FilterParsingException fpe) {
			BadConfigurationException bce = new BadConfigurationException(Msg.formatter.getString("ALR1189E_NotificationMonitorAD_FAILED_TO_PARSE_GROUP_FILTER_ERR", groupFilter, "com.ibm.lwi.rolemanager.ldap.filters.usergroup"), fpe); //$NON-NLS-1$ //$NON-NLS-2$
			logger.throwing(CLASS_NAME, "constructor", bce);//$NON-NLS-1$
			throw bce;
		}
		
		String[] userAttributes = usersMatcher.getAttributes();
		String[] groupAttributes = groupsMatcher.getAttributes();
		
		// Two extra slots hold the name attributes. For example, 2 user filter attributes and 1
		// group filter attribute give 2+1+2=5, an array of 7, with the names at indexes 5 and 6;
		// duplicates are not removed.
		int attributesLength = userAttributes.length + groupAttributes.length + AD_BASE_ATTRIBUTE_AR.length; 
				
		parserAttributes = new String[attributesLength + 2];
		
		System.arraycopy(userAttributes, 0, parserAttributes, 0, userAttributes.length);
		System.arraycopy(groupAttributes, 0, parserAttributes, userAttributes.length, groupAttributes.length);
		System.arraycopy(AD_BASE_ATTRIBUTE_AR, 0, parserAttributes, userAttributes.length + groupAttributes.length, AD_BASE_ATTRIBUTE_AR.length);
		
		parserAttributes[attributesLength] = userNameAttrId;
		parserAttributes[attributesLength + 1] = groupNameAttrId;
		
        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "initParser"); //$NON-NLS-1$
        }

	}
	
	/**
	 * Subscribes to the LDAP directory to listen to changes.
	 * 
	 * @param rootContext - the subscription <code>LdapContext</code>.
	 * 
	 * @throws OperationFailedException - when unable to place subscription.
	 */
	private void subscribeForNotifications(LdapContext rootContext) throws OperationFailedException {

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(NotificationMonitorAD.CLASS_NAME, "subscribeForNotifications", rootContext); //$NON-NLS-1$
		}
		
		NamingEnumeration<SearchResult> answer = null;
		try {
			
		    SearchControls constraints = new SearchControls();
		    // Subtree scope with no time limit keeps the persistent search open for as long as the
		    // server reports changes under baseDN.
		    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			constraints.setTimeLimit(0);
			// Parser mode needs every attribute the matchers test on, while server-based mode
			// needs only the GUID and isDeleted flag.
			if (useParser) {
				constraints.setReturningAttributes(parserAttributes);
			} else {
				constraints.setReturningAttributes(AD_BASE_ATTRIBUTE_AR);			
			}
			
            // The show-deleted control travels with the notify control so that deleted objects are
            // reported with their isDeleted flag.
            Control[] rqstCtls = {NOTIFY_CONTROL, DELETE_CONTROL};
			
			rootContext.setRequestControls(rqstCtls);		
			
		    answer = rootContext.search(baseDN, ALL_FILTER, constraints);
		    // A stop requested while the search was being set up is honored before any result is
		    // read; both flags are cleared so the next initNotification starts a fresh worker.
		    synchronized (notificationLock) {
				if (closingNotification) {
					closingNotification = false;
					notificationIsRunning = false;
					
					if (logger.isLoggable(FINER_LEVEL)) {
						logger.exiting(NotificationMonitorAD.CLASS_NAME, "subscribeForNotifications"); //$NON-NLS-1$
					}				
					
					return;
				}
			}
		    
		    while (true) {
		    	
		    	// Blocks until the server reports the next change; the stop check follows it, so a
		    	// stop is only noticed after an event arrives, and that event is dropped.
		    	SearchResult sr = answer.nextElement();
		    	
		    	synchronized (notificationLock) {
					if (closingNotification) {
						closingNotification = false;
						notificationIsRunning = false;
						break;
					}
				}
				
				// A null element is treated as a server failure and ends the subscription through
				// the exception.
				if (sr == null) {
					OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString(Msg.NULL_RESULT_FROM_SERVER_ERR));
					logger.throwing(CLASS_NAME, "subscribeForNotifications", ofe); //$NON-NLS-1$
					throw ofe;
				}

				if (logger.isLoggable(FINER_LEVEL)) {
					logger.logp(Level.FINER, CLASS_NAME, "subscribeForNotifications", //$NON-NLS-1$
							Msg.formatter.getString("ALR1184I_NotificationMonitorAD_NOTIFICATION_EVENT_RECEIVED"), sr.getName()); //$NON-NLS-1$
				}
				
				Attributes attrs = sr.getAttributes();
				
				// getting associated with the SR user or group....
				
				boolean deleted = false;

				// A result without attributes produces no event and the loop waits for the next
				// one.
				if (attrs != null) {
					
					Attribute attr = attrs.get(IS_DELETED_ATTRIBUTE_STR);
					
					if ( (attr != null) && (attr.size() > 0) && TRUE_STR.equalsIgnoreCase(String.valueOf(attr.get(0))))
						deleted = true;
					
					SearchResult res = null;
					
					boolean isUser = false;
							
					// In parser mode a deleted object is fetched again by GUID with the
					// show-deleted control, so the matchers test the attributes returned by that
					// lookup instead of those carried in the notification.
					if (useParser) {
						if (deleted) {
							attrs = retrieveDeletedObject(attrs, env);
						}
						
						// Users are tested first; an entry matching neither filter has attrs set
						// to null so that no event is fired for it.
						if (usersMatcher.matches(attrs)) {
							isUser = true;
						} else if (groupsMatcher.matches(attrs)) {
							isUser = false;
						} else {
							attrs = null; // neither user nor group
						}
					} else {
					
						String objectGuid = null;
						
						attr = attrs.get(OBJECT_GUID_ATTRIBUTE_STR);
						
						// Cleared up front so that a missing GUID, or a GUID that matches neither
						// filter, leaves attrs null and produces no event.
						attrs = null; // clear
						LdapContext guidFetchingCtx = null;
						
						if ((attr != null) && (attr.size() > 0)) {
							
							byte[] guidBytes = (byte[]) attr.get();
							
							if(guidBytes == null) {
								OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR", OBJECT_GUID_ATTRIBUTE_STR)); //$NON-NLS-1$
								logger.throwing(CLASS_NAME, "subscribeForNotifications", ofe); //$NON-NLS-1$
								throw ofe;
							}
							
							// need to obtain the name attribute for user/group...
							objectGuid = getByteGUID(guidBytes);
							
							String strGUIDFilter = GUID_FILER_PREFIX + objectGuid + RIGHT_BRACKET;
							
							try {
								
								// starting a new connection
								guidFetchingCtx = 
										LWICtxHandler.getLdapContext(utils.getAlias(), env, null, utils.getProtocol());
								
								// A deleted object is only visible to the lookup with the
								// show-deleted control attached.
								if (deleted)
									guidFetchingCtx.setRequestControls(DELETE_CONTROLS);
	
								// The user search runs first and the group search only when it
								// finds nothing; only the first entry of the matching search is
								// used.
								NamingEnumeration<SearchResult> result = guidFetchingCtx.search(baseDN, AND_FILER_PREFIX + strGUIDFilter + userFilter + RIGHT_BRACKET, guidObjectSearchControls);
									
								if (result.hasMoreElements()) {
									isUser = true;
									res = result.nextElement();
								} else {
									result = guidFetchingCtx.search(baseDN, AND_FILER_PREFIX + strGUIDFilter + groupFilter + RIGHT_BRACKET, guidObjectSearchControls);
									if (result.hasMoreElements()) {
										res = result.nextElement();
									}
								}
								result.close();
									
								
								if (res != null) { 					
									attrs = res.getAttributes();
								}
							} catch (NamingException ne) {
								ConnectionFailedException cfe = new ConnectionFailedException(Msg.formatter.getString("ALR1193E_NotificationMonitor_EXCEPTION_DURING_NOTIFICATION_ERR"), ne); //$NON-NLS-1$
								logger.throwing(CLASS_NAME, "subscribeForNotifications", cfe); //$NON-NLS-1$
								throw cfe;							
							} finally {
								// The per-event context is closed whether the lookup succeeded or
								// failed.
								closeDirContext(guidFetchingCtx);
							}
							
						}
					
					}
					
					// isUser chooses which name attribute is read and whether the event is typed
					// as user or group.
					if (attrs != null) {
						String nameAttrId = null;
						if (isUser)
							nameAttrId = userNameAttrId;
						else
							nameAttrId = groupNameAttrId;
						
						Attribute nameAttr = attrs.get(nameAttrId);
						if (nameAttr != null) {
							// Only the first value of the name attribute is used; a null first
							// value or a missing name attribute ends the subscription with a
							// RuntimeException.
							Object nameObj = nameAttr.get(0); 
							if (nameObj == null) {
								RuntimeException rte = new RuntimeException(Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR", nameAttr)); //$NON-NLS-1$
								logger.throwing(CLASS_NAME, "subscribeForNotifications", rte); //$NON-NLS-1$
								throw rte;							
							}
							// event type: 2 = deleted, 1 = modified; entity type: 10 = user, 11 = group
							INotificationEvent event = new NotificationEvent(deleted ? 2 : 1, isUser ? 10 : 11, String.valueOf(nameObj));    				
							fireNotificationEvent(event);			
						} else {
							RuntimeException rte = new RuntimeException(Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR", nameAttrId)); //$NON-NLS-1$
							logger.throwing(CLASS_NAME, "subscribeForNotifications", rte); //$NON-NLS-1$
							throw rte;							
						}
					}				
				}
			}
		    
		} catch (NamingException ne) {
			ConnectionFailedException cfe = new ConnectionFailedException(Msg.formatter.getString("ALR1193E_NotificationMonitor_EXCEPTION_DURING_NOTIFICATION_ERR"), ne); //$NON-NLS-1$
			logger.throwing(CLASS_NAME, "subscribeForNotifications", cfe); //$NON-NLS-1$
			throw cfe;
		} finally {
			// Closes the persistent search on every exit: a stop request, a null result or any
			// exception.
			Utils.closeResults(answer);
		}

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(NotificationMonitorAD.CLASS_NAME, "subscribeForNotifications"); //$NON-NLS-1$
		}				
		
	}
	
	/**
	 * Fetches a deleted object's attributes by GUID name with the show-deleted control and returns
	 * only parserAttributes; the GUID attribute must be present and non-empty, otherwise
	 * OperationFailedException is thrown.
	 */
	private Attributes retrieveDeletedObject(Attributes refAttributes, Hashtable<String, String> env) throws NamingException, OperationFailedException {
        if (logger.isLoggable(FINER_LEVEL)) {
            Object[] params = new Object[] {"refAttributes", Utils.objectToString(refAttributes), "env", Utils.objectToString(env)}; //$NON-NLS-1$ //$NON-NLS-2$
            logger.entering(CLASS_NAME, "retrieveDeletedObject", params); //$NON-NLS-1$
        }
       
		Attributes toReturn = null;
		
		// refAtributes should contain isDeleted and objectGUID attributes...
		
		Attribute attr = refAttributes.get(OBJECT_GUID_ATTRIBUTE_STR);
		
		if (Utils.isEmpty(attr)) {
			OperationFailedException ofe = new OperationFailedException(Msg.formatter.getString("ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR", OBJECT_GUID_ATTRIBUTE_STR)); //$NON-NLS-1$
			logger.throwing(CLASS_NAME, "retrieveDeletedObject", ofe); //$NON-NLS-1$
			throw ofe;			
		}
		
		byte[] guidBytes = (byte[]) attr.get();

		// The name form uses the dashed string, unlike the escaped bytes that the server-based
		// filters use.
		String guid = getStringGUID(guidBytes);
		
		String strGUID = GUID_STRING_PREFIX + guid + RIGHT_GUID_BRACKET;
		
		// A new context is opened for this single lookup and closed in the finally block, so the
		// request control never reaches any other context.
		LdapContext ctx = LWICtxHandler.getLdapContext(utils.getAlias(), env, null, utils.getProtocol());
		
		try {
			ctx.setRequestControls(DELETE_CONTROLS);
			
			toReturn = ctx.getAttributes(strGUID, parserAttributes);
		} finally {
			closeDirContext(ctx);
		}
		
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(NotificationMonitorAD.CLASS_NAME, "retrieveDeletedObject", Utils.objectToString(toReturn)); //$NON-NLS-1$
		}
		
		return toReturn;
	}
	

	/**
	 * Escapes every byte as a backslash followed by two lowercase hex digits, in array order; an
	 * empty array gives an empty string.
	 */
	private static final String getByteGUID(byte[] guidAr) {
		
		StringBuffer byteGUID = new StringBuffer();

		for (int i = 0; i < guidAr.length; i++) {			
			byteGUID.append(BACKSLASH_STR);
			byteGUID.append(addLeadingZero(guidAr[i]));
		}
		
		return byteGUID.toString();
	}
	
	/**
	 * Formats the binary GUID as its string form; the first three groups
	 * are stored little-endian.
	 */
	private static final String getStringGUID(byte[] guidAr) {
		// Needs at least 16 bytes. For bytes 00 01 02 ... 0f in order, the result is
		// 03020100-0504-0706-0809-0a0b0c0d0e0f.
		StringBuffer strBuff = new StringBuffer();
		
		strBuff.append(addLeadingZero(guidAr[3]));
		strBuff.append(addLeadingZero(guidAr[2]));
		strBuff.append(addLeadingZero(guidAr[1]));
		strBuff.append(addLeadingZero(guidAr[0]));
		strBuff.append(MINUS_STR);
		strBuff.append(addLeadingZero(guidAr[5]));
		strBuff.append(addLeadingZero(guidAr[4]));
		strBuff.append(MINUS_STR);
		strBuff.append(addLeadingZero(guidAr[7]));
		strBuff.append(addLeadingZero(guidAr[6]));
		strBuff.append(MINUS_STR);
		strBuff.append(addLeadingZero(guidAr[8]));
		strBuff.append(addLeadingZero(guidAr[9]));
		strBuff.append(MINUS_STR);
		strBuff.append(addLeadingZero(guidAr[10]));
		strBuff.append(addLeadingZero(guidAr[11]));
		strBuff.append(addLeadingZero(guidAr[12]));
		strBuff.append(addLeadingZero(guidAr[13]));
		strBuff.append(addLeadingZero(guidAr[14]));
		strBuff.append(addLeadingZero(guidAr[15]));
		
		return strBuff.toString();
	}
	
	/**
	 * Returns exactly two lowercase hex digits for any byte: (byte)-1 is masked to 255 and gives
	 * "ff", while 5 gives "05".
	 */
	static String addLeadingZero(byte value) {
		String str;
		int unsignedValue = value & FF_INT;
		if (unsignedValue <= F_INT) {
			str = ZERO_STR + Integer.toHexString(unsignedValue);
		} else {
			str = Integer.toHexString(unsignedValue);
		}
		return str;
	}
	
	/**
	 * The persistent search request control implementation
	 * specific for the AD
	 */
	private static class NotifyControl implements Control {
		
		/**
		 * The institutional serial version UID field specification
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The OID indicating that a persistent search should be performed.
		 */
	    private static final String NOTIFY_CONTROL_OID = PERSISTENT_SEARCH_AD_OID;
	    
	    /**
	     * Returns the control value, which is empty.
	     *
	     * @see javax.naming.ldap.Control#getEncodedValue
	     */
	    @Override
	    public byte[] getEncodedValue() {
	    	return new byte[0];
	    }
	    
	    /**
	     * Retrieves the OID for this control.
	     *
	     * @return The object identifier string for the
	     *         AD notification control.
	     *
	     * @see javax.naming.ldap.Control#getID
	     */
	    @Override
	    public String getID() {
	    	return NOTIFY_CONTROL_OID;
	    }    
	    
	    /**
	     * Determines the criticality of this control.
	     *
	     * @return The boolean value "true".
	     * @see javax.naming.ldap.Control#isCritical
	     */
		@Override
		public boolean isCritical() {
			// Being critical, the server has to reject the search rather than run it as an
			// ordinary one-shot search when it does not support the control.
			return true;
		}    
	}
	
	/**
	 * The AD request control that makes deleted objects visible.
	 */
	private static class DeletedControl implements Control {
		
			/**
			 * The institutional serial version UID field specification
			 */
		    private static final long serialVersionUID = 1L;
		    
		    /**
		     * The OID requesting that deleted objects be returned.
		     */
		    private static final String DELETED_CONTROL_OID = "1.2.840.113556.1.4.417";//$NON-NLS-1$
		    
		    /**
		     * Returns the control value, which is empty.
		     *
		     * @see javax.naming.ldap.Control#getEncodedValue
		     */
		    @Override
		    public byte[] getEncodedValue() {
		    	return new byte[0];
		    }
		    
		    /**
		     * Retrieves the OID for this control.
		     *
		     * @return The object identifier string for the
		     *         AD show deleted control.
		     *
		     * @see javax.naming.ldap.Control#getID
		     */
		    @Override
		    public String getID() {
		    	return DELETED_CONTROL_OID;
		    }    
		    
		    /**
		     * Determines the criticality of this control.
		     *
		     * @return The boolean value "true".
		     * @see javax.naming.ldap.Control#isCritical
		     */
			@Override
			public boolean isCritical() {
				return true;
		    }   
	}
	
}
