package com.ibm.lwi.security.rolemanagers.ldap.notification;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.rolemanagers.ldap.Msg;
import com.ibm.lwi.security.rolemanagers.ldap.Utils;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Base class for monitoring LDAP 
 * changes
 * 
 *
 */
public abstract class NotificationMonitor {
    public static final String _sccs_id = "@(#)51 1.7 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/NotificationMonitor.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:59:04";

    private static Logger logger = Logger.getLogger(NotificationMonitor.class.getPackage().getName());
    private static final String CLASS_NAME = NotificationMonitor.class.getName();
    protected static final Level FINER_LEVEL = Level.FINER;
    private static final String SUPPORTED_CONTROL = "supportedControl";
    private static final String[] SUPPORTED_CONTROLS_AR = { SUPPORTED_CONTROL };
    protected static final String ALL_FILTER = "(objectClass=*)";
    protected static final String EMPTY_STR = "";
    protected static final String TRUE_STR = "true";
    /**
     * Cached pool: threads are created on demand and reused, so several listener deliveries can
     * run at the same time.
     */
    private final ExecutorService taskExecutor;
    private String persistentSearchOID;
    /**
     * This is the same list object the manager adds to and removes from; access is guarded by
     * synchronizing on it.
     */
    protected List<NotificationHandlerTask> listenerTasks;
    /**
     * User filter from LDAP configuration property
     * file.
     */
    protected String userFilter;
    /**
     * User Group filter from LDAP configuration property
     * file.
     */
    protected String groupFilter;
    /**
     * User account attribute ID.
     */
    protected String userNameAttrId;
    /**
     * Group attribute ID.
     */
    protected String groupNameAttrId;

    /**
     * Base DN from the LDAP configuration property file.
     */
    protected String baseDN;

    /**
     * Environment
     */
    protected Hashtable<String, String> env;

    /**
     * utility class which contains common utility functions.
     */
    protected Utils utils;

    /**
     * Constructor.
     * 
     * @param persistentSearchOID
     *            the OID value.
     * @param listeners
     *            listener tasks
     * @param env
     *            the environment
     * @param utils
     *            the utils
     * @throws InvalidConfigurationException
     */
    protected NotificationMonitor(final String persistentSearchOID,
            final List<NotificationHandlerTask> listeners, Hashtable<String, String> env, final Utils utils)
            throws InvalidConfigurationException {
        // utils is checked before the other arguments because getRequiredProperty below reads
        // through it.
        if (utils == null) {
            IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(
                    "ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "utils", Utils.class.getName()));
            logger.throwing(CLASS_NAME, "constructor", iae);
            throw iae;

        }

        if (listeners == null) {
            IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(
                    "ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "listeners", List.class.getName()));
            logger.throwing(CLASS_NAME, "constructor", iae);
            throw iae;

        }

        if (persistentSearchOID == null) {
            IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(
                    "ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "persistentSearchOID", String.class.getName()));
            logger.throwing(CLASS_NAME, "constructor", iae);
            throw iae;

        }

        this.utils = utils;
        this.persistentSearchOID = persistentSearchOID;
        this.listenerTasks = listeners;
        // Load the user filters from properties
        userFilter = getRequiredProperty("com.ibm.lwi.rolemanager.ldap.filters.users");
        groupFilter = getRequiredProperty("com.ibm.lwi.rolemanager.ldap.filters.usergroup");

        // Each required property throws InvalidConfigurationException when missing or blank, so
        // construction stops before the executor is created.
        userNameAttrId = getRequiredProperty("com.ibm.lwi.rolemanager.ldap.names.loginName");
        groupNameAttrId = getRequiredProperty("com.ibm.lwi.rolemanager.ldap.names.groupName");

        baseDN = getRequiredProperty("com.ibm.lwi.LDAPBase");

        // A null environment becomes an empty table, so subclasses can read env without a null
        // check.
        if (env == null) {
            env = new Hashtable<String, String>();
        }
        this.env = env;
        taskExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Check whether the persistent search is supported.
     * 
     * @param rootContext
     *            the LDAP context.
     * @return true if the oid is available.
     * @throws NamingException
     *             is thrown if failed to search.
     */
    protected boolean isPersistentSearchSupported(final LdapContext rootContext) throws NamingException {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "isPersistentSearchSupported", rootContext);
        // Reads the server's root entry: an empty name with object scope returns just that entry,
        // and only its supportedControl values are requested. A count limit of 0 means no limit.
        SearchControls searchControls = new SearchControls();
        searchControls.setCountLimit(0);
        searchControls.setReturningAttributes(SUPPORTED_CONTROLS_AR);
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);

        NamingEnumeration<SearchResult> searchResults;
        searchResults = rootContext.search(EMPTY_STR, ALL_FILTER, searchControls);
        while (searchResults.hasMoreElements()) {
            SearchResult result = searchResults.nextElement();
            Attributes attrs = result.getAttributes();
            NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
            while (attrEnum.hasMoreElements()) {
                Attribute attr = attrEnum.nextElement();

                NamingEnumeration<?> values;
                values = attr.getAll();
                while (values.hasMoreElements()) {
                    String value = (String) values.nextElement();

                    // The match is exact and case-sensitive on the OID string.
                    if (persistentSearchOID.equals(value)) {
                        searchResults.close();
                        if (logger.isLoggable(FINER_LEVEL))
                            logger.exiting(CLASS_NAME, "isPersistentSearchSupported", true);
                        return true;
                    }
                }
            }
        }
        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "isPersistentSearchSupported", false);
        return false;
    }

    /**
     * Subclasses will override this method to initialize notification.
     * @throws BadConfigurationException 
     */
    public abstract void initNotification() throws ConnectionFailedException, BadConfigurationException;

    /**
     * Subclasses will override this method to stop notification.
     */
    public abstract void stopNotification();

    /**
     * Closes ldap context.
     * 
     * @param rootContext
     */
    public static final void closeDirContext(DirContext rootContext) {
        try {
            if (rootContext != null) {
                rootContext.close();
                rootContext = null;
            }
        } catch (Exception cfe) {
            rootContext = null;
        } finally {
            rootContext = null;
        }
    }

    /**
     * Obtains a required LDAP property.
     * 
     * @param propName
     *            The name of the property to obtain.
     * @return The non-null, non-empty String associated with the property.
     * @throws InvalidConfigurationException
     *             Thrown if the property is null or empty.
     */
    protected final String getRequiredProperty(String propName) throws InvalidConfigurationException {
        // Values are trimmed before use. For example, "  ou=people " yields "ou=people", while a
        // value of only whitespace is treated as missing.
        String ret = utils.getProperty(propName);
        if (ret != null) {
            // trim white space
            ret = ret.trim();
            if (ret.length() != 0) {
                return ret;
            }
        }
        // The property must not be null or empty so throw exception here.
        InvalidConfigurationException ice = new InvalidConfigurationException(Msg.formatter.getString(
                Msg.REQUIRED_PROPERTY_IS_EMPTY_ERR, propName));
        logger.throwing(CLASS_NAME, "getRequiredProperty", ice);
        throw ice;
    }

    /**
     * Notify the listener of the event.
     * 
     * @param event
     *            the INotification Event.
     */
    protected void fireNotificationEvent(final INotificationEvent event) {
        if (logger.isLoggable(FINER_LEVEL))
            logger.entering(CLASS_NAME, "fireNotificationEvent", event);

        // Holding the list lock keeps the list from changing during iteration and orders this call
        // with listener adds and removes in the manager.
        synchronized (listenerTasks) {
            for (NotificationHandlerTask task : listenerTasks) {
                // The event is queued before the task is submitted so the run it triggers finds an
                // event. Listeners are called on pool threads, not on the caller's thread.
                task.addEvent(event);
                taskExecutor.execute(task);
            }
        }

        if (logger.isLoggable(FINER_LEVEL))
            logger.exiting(CLASS_NAME, "fireNotificationEvent");
    }

    @Override
    protected void finalize() throws Throwable {
        listenerTasks = null;
        if (taskExecutor != null) {
            // shutdown lets already submitted deliveries finish but accepts no new ones.
            taskExecutor.shutdown();
        }

        super.finalize();
    }
}
