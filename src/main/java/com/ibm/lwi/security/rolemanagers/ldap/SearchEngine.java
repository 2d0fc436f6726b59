/*
 * Runs the directory lookups of an LDAP-backed role manager: listing user and group names, finding
 * one user or group by name, and resolving membership in both directions. The constructor reads
 * host, port, admin credentials, base DN, case sensitivity and pooling settings through Utils and
 * builds one shared JNDI environment from them. Each search goes through performSearch, which
 * opens a context from the DirContextPool or through LWICtxHandler, runs a subtree search under
 * the base DN and closes the context in its finally block. The SearchFilterGenerator supplies
 * every filter and attribute ID, and its login attribute, group name attribute, member-UID and
 * primary-group settings steer which branch each method takes. getUsersByGroup also reads member
 * entries directly over one connection from connect.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import com.ibm.lwi.security.crypto.PasswordUtil;
import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.OperationFailedException;
import com.ibm.lwi.security.ldap.LWICtxHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.omg.CORBA.UserException;

/*
 * Description:
 * - Handles all directory communication.
 */
class SearchEngine {

    public static final String _sccs_id = "@(#)48 1.5.1.14 " +
            "src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/" +
            "src/com/ibm/lwi/security/rolemanagers/ldap/" +
            "SearchEngine.java, lwi_security, 53lwi811, 1224A_53lwi811" +
            " 5/31/12 03:22:05";

    /**
     * JNDI factory class put under INITIAL_CONTEXT_FACTORY by setEnvironment; it names the JDK's
     * built-in LDAP provider.
     */
    private static final String LDAP_PROVIDER =
            "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Values for Context.SECURITY_AUTHENTICATION: simple is used when an admin user is configured,
     * none when the engine binds anonymously.
     */
    private static final String SECURITY_LEVEL_SIMPLE = "simple";
    private static final String SECURITY_LEVEL_NONE = "none";
    /**
     * Initial capacity of the environment table; setEnvironment puts at most six entries into it:
     * factory, URL, authentication, principal, credentials and alias dereferencing.
     */
    private static final int ENV_SIZE = 11;

    private String ldapUrl;
    /**
     * Bind name read from com.ibm.lwi.LDAPAdminUser; when it is empty init switches the engine to
     * anonymous access.
     */
    private String dirAdminUsername;
    /**
     * Decoded admin password; it stays null in anonymous mode and keeps the raw empty value when
     * the password property is empty.
     */
    private String dirAdminPassword;
    //Base distinguished name (DN)
    private String baseDN;
    //Case sensitivity flag
    private boolean caseSensitiveFlag;
    //Anonymous access flag
    private boolean anonymousAccessFlag;

    /**
     * Read by connect on every call to choose between a pooled context and a freshly opened one.
     */
    private boolean useConnectionPool;

    /**
     * Created in init only when useConnectionPool is true, so it is null in unpooled mode.
     */
    private DirContextPool connectionPool;

    /**
     * Single environment built once in init and shared by connect and the pool; getEnvironment
     * hands out copies so callers cannot change it.
     */
    private Hashtable<String, String> envRoot;

    /* logging constants */
    private static final String CLASS_NAME =
            SearchEngine.class.getName();
    /**
     * The logger is named after the package, not the class, so its level is set per package.
     */
    private static final Logger logger =
            Logger.getLogger(SearchEngine.class.getPackage().getName());
    // It's important to have FINER_LEVEL level of logging
    // it represents enter and exit points
    private static final Level FINER_LEVEL = Level.FINER;
    private static final Level INFO_LEVEL = Level.INFO;
    // can be used for quite detailed data
    private static final Level FINEST_LEVEL = Level.FINEST;

    /**
     * Supplies configuration properties, the alias and protocol used to open contexts, and helpers
     * such as isEmpty and the array conversions.
     */
    private Utils utils;

    /**
     * Source of every search filter, filter template and attribute ID used by the searches below.
     */
    private SearchFilterGenerator searchFilterGenerator;

    /**
     * Specifies group related search
     */
    static final int TYPE_GROUP = 1;
    /**
     * Specifies user related search
     */
    static final int TYPE_USER = 2;

    /* Stores reusable empty String array to save memory */
    private static final String[] EMPTY_STR_ARRAY = new String[0];

    /* Space string */
    private static final String SPACE_STR = " ";

    /**
     * Default timeout for connection pooling 
     */
    public static final int DEFAULT_CONNECTION_POOLING_TIMEOUT = 20000;

    /**
     * Constructor.
     * 
     * @param utils - Utils instance.
     * @throws BadConfigurationException
     */
    SearchEngine(Utils utils, SearchFilterGenerator filterGenerator) throws BadConfigurationException {

        if (logger.isLoggable(FINER_LEVEL)) {
            Object[] params = {"utils: ", utils, " filterGenerator: ", filterGenerator};
            logger.entering(CLASS_NAME, "constructor", params);
        }

        if (utils == null) {
            IllegalArgumentException iae =
                    new IllegalArgumentException(Msg.formatter.getString("ALR1437E_ILLEGAL_NULL_PARAMETER_ERR",
                    "utils", Utils.class.getName()));
            logger.throwing(CLASS_NAME, "constructor", iae);
        }

        if (filterGenerator == null) {
            IllegalArgumentException iae =
                    new IllegalArgumentException(Msg.formatter.getString("ALR1437E_ILLEGAL_NULL_PARAMETER_ERR",
                    "filterGenerator", SearchFilterGenerator.class.getName()));
            logger.throwing(CLASS_NAME, "constructor", iae);
        }

        this.utils = utils;
        this.searchFilterGenerator = filterGenerator;

        // init reads all configuration through utils and searchFilterGenerator is used by every
        // later search, so both fields are assigned before this call.
        init();

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "constructor");
        }
    }

    /**
     * @return clone of the environment hashtable.
     */
    Hashtable<String, String> getEnvironment() {
        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "getEnvironment");
        }

        // Hashtable.clone gives a shallow copy, so a caller can add or change entries without
        // affecting the environment used for later connections.
        Hashtable<String, String> env = (Hashtable<String, String>) this.envRoot.clone();

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "getEnvironment", Utils.objectToString(env));
        }

        return env;
    }

    /**
     * Gets users names under the base DN.
     * 
     * @return user id attributes
     *
     * @exception OperationFailedException exception occurs when failed to perform the search
     * @exception ConnectionFailedException exception occurs when failed to connect to the LDAP
     *            server
     * 
     */
    String[] getUserNames() throws OperationFailedException {
        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "getUserNames");
        }

        NamingEnumeration<SearchResult> searchResults = null;

        try {
            // Only the login attribute is requested; the users filter selects the user entries
            // anywhere under the base DN.
            searchResults = this.performSearch(this.searchFilterGenerator.getSearchForUsersFilter(),
                    new String[] {this.searchFilterGenerator.getLoginName()});
        }
        catch (InvalidSearchControlsException isc) {
            if (logger.isLoggable(INFO_LEVEL)) {
                logger.logp(INFO_LEVEL, CLASS_NAME, "getUserNames", 
                        Msg.formatter.getString(
                                "ALR1180I_SearchEngine_EXCEPTION_DURING_PROCESSING",
                        isc.getClass().toString(), "searching directory"),
                        isc);
            }

            // A connection or search failure from performSearch is reported to the caller as
            // ConnectionFailedException, after the original is logged at INFO.
            ConnectionFailedException cfe = new ConnectionFailedException(isc);
            logger.throwing(CLASS_NAME, "getUserNames", cfe);
            throw cfe;
        }

        // No matching users gives null rather than an empty array, so callers must test for null.
        if (!searchResults.hasMoreElements()) {

            if (logger.isLoggable(FINER_LEVEL)) {
                logger.exiting(CLASS_NAME, "getUserNames", null);
            }

            return null;
        }

        ArrayList<String> userNames = new ArrayList<String>();

        try {
            while (searchResults.hasMoreElements()) { // more entries?
                SearchResult runResult = searchResults.next();
                Attributes attributes = runResult.getAttributes();
                Attribute loginNameAttribute =
                        attributes.get(this.searchFilterGenerator.getLoginName());
                // An entry without a login value is named from its DN instead: the name is marked
                // relative to the search base and handed to RoleName.parseDn.
                if (Utils.isEmpty(loginNameAttribute)) {
                    runResult.setRelative(true);
                    String userDN = runResult.getName();
                    userNames.add(RoleName.parseDn(userDN));
                } else {
                    // Every value of a multi-valued login attribute is added, so one entry can
                    // yield several names, and duplicates across entries are kept.
                    NamingEnumeration<?> loginNames = loginNameAttribute.getAll();
                    while (loginNames.hasMoreElements()) {
                        String loginName = (String) loginNames.nextElement();
                        userNames.add(loginName);
                    } // while more names
                } // else
            } // while more search results
        }
        catch (NamingException e) {
            if (logger.isLoggable(INFO_LEVEL)) {
                logger.logp(INFO_LEVEL, CLASS_NAME, "getUserNames", 
                        Msg.formatter.getString(
                                "ALR1180I_SearchEngine_EXCEPTION_DURING_PROCESSING",
                        e.getClass().toString(), "retriving search results"),
                        e);
            }
            // Failures while walking the results are wrapped as OperationFailedException, separate
            // from the connection failure handled above.
            OperationFailedException ofe = new OperationFailedException(e);
            logger.throwing(CLASS_NAME, "getUserNames", ofe);
            throw ofe;
        }

        String[] toReturn = Utils.convertStrListToStrArray(
                userNames);

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "getUserNames", 
                    Utils.concateString(toReturn, ", "));
        }

        return toReturn;
    } // getUserNames

    /**
     * Connects to the directory and returns search context.
     * 
     * @return the connected context.
     * @exception InvalidSearchControlsException if connection is failed.
     */
    private DirContext connect(Hashtable<String, String> env) throws InvalidSearchControlsException {

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "connect", Utils.objectToString(env));
        }
        DirContext srchContext = null;
        try {
            // In pooled mode the env argument is not read, since the pool was built with envRoot;
            // otherwise a new context is opened from env with the alias and protocol from utils.
            if (useConnectionPool) {
                srchContext = this.connectionPool.getConnection();
            }
            else {
                srchContext = LWICtxHandler.getLdapContext(this.utils.getAlias(),
                        env, null, this.utils.getProtocol());
            }
            // Logged on every successful connect, so each search adds one INFO line.
            if (logger.isLoggable(INFO_LEVEL)) {
                logger.logp(INFO_LEVEL, CLASS_NAME, "connect", "Connection to LDAP directory established.");
            }
        }
        catch (NamingException ne) {
            // The NamingException is replaced, not chained, by InvalidSearchControlsException with
            // a localized message; its details survive only in the INFO log entry below.
            InvalidSearchControlsException isce =
                    new InvalidSearchControlsException (
                            Msg.formatter.getString(
                                    "ALR1156E_SearchEngine_CONNECTION_TO_LDAP_DIRECTORY_FAILED"));
            if (logger.isLoggable(INFO_LEVEL)) {
                logger.logp(INFO_LEVEL, CLASS_NAME, "connect", 
                        Msg.formatter.getString(
                                "ALR1180I_SearchEngine_EXCEPTION_DURING_PROCESSING",
                        ne.getClass().getName(), "connection to directory"),
                        ne);
            }
            logger.throwing(CLASS_NAME, "connect", isce);
            throw isce;
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "connect", srchContext);
        }

        return srchContext;
    } // connect

    /**
     * Disconnects from directory
     * 
     * @param context - the DirContext instance which should be closed
     */
    private static void disconnect(DirContext context) {

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "disconnect", context);
        }

        // Null is accepted and ignored, so a finally block can call this even when connect threw
        // before a context existed.
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException ne) {
                // A failure while closing is logged at INFO and swallowed, so it cannot replace
                // the result or exception of the caller's work.
                if (logger.isLoggable(INFO_LEVEL)) {
                    logger.logp(INFO_LEVEL, CLASS_NAME, "disconnect", 
                            Msg.formatter.getString(
                                    "ALR1181I_SearchEngine_FAILURE_DURING_DISCONNECTION"));
                }
            }
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "disconnect");
        }
    }

    /**
     * Gets groups names under the base DN. This method does not throw exceptions because all they
     * are internally handled.
     * 
     * @return array of the group attribute values or null.
     */
    String[] getGroupNames() {

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "getGroupNames");
        }
        NamingEnumeration<SearchResult> groups = null;
        String[] requestedAttributes = null;
        // With a group name attribute only that attribute is requested; otherwise the empty array
        // asks the server for no attributes at all, because each name then comes from the DN.
        String groupNameAttribute = this.searchFilterGenerator.getGroupNameAttr();
        boolean useAttribute = !Utils.isEmpty(groupNameAttribute);

        if (useAttribute) {
            requestedAttributes = new String[] {groupNameAttribute};
        } else {
            requestedAttributes = EMPTY_STR_ARRAY;
        }

        try {
            groups = this.performSearch(this.searchFilterGenerator.getSearchForGroupsFilter(),
                    requestedAttributes);
        } 
        catch (InvalidSearchControlsException isce) {

            if (logger.isLoggable(FINER_LEVEL)) {
                logger.exiting(CLASS_NAME, "getGroupNames", null);
            }

            // A connection or search failure yields null, the same value returned for an empty
            // result.
            return null;
        }

        if (!groups.hasMoreElements()) {

            if (logger.isLoggable(FINER_LEVEL)) {
                logger.exiting(CLASS_NAME, "getGroupNames", null);
            }

            return null;
        } // no results - return

        ArrayList<String> groupNames = new ArrayList<String>();

        try {
            while (groups.hasMoreElements()) {
                SearchResult runResult = groups.next();
                // nameFound turns true only when a non-empty value of the group name attribute was
                // added, so every entry contributes at least one name: its attribute values, or
                // its DN-based name.
                boolean nameFound = false;

                if (useAttribute) {
                    // Checking in attributes
                    Attributes attributes = runResult.getAttributes();
                    Attribute groupNameAttr = attributes.get(groupNameAttribute);
                    if (!Utils.isEmpty(groupNameAttr)) {
                        NamingEnumeration<?> groupNameVals = groupNameAttr.getAll();
                        while (groupNameVals.hasMoreElements()) {
                            String groupName = (String) groupNameVals.nextElement();
                            if (!Utils.isEmpty(groupName)) {
                                nameFound = true;
                                groupNames.add(groupName);
                            }
                        } // while
                    } // !Utils.isEmpty(groupNameAttr)
                } // if

                if (!nameFound) {
                    // The name is marked relative to the search base before RoleName.parseDn
                    // derives the group name from it.
                    runResult.setRelative(true);
                    String groupDN = runResult.getName();
                    String groupName = RoleName.parseDn(groupDN);
                    groupNames.add(groupName);
                }
            }
        } 
        catch (NamingException ne) {
            // Failures while reading the results propagate as OperationFailedException instead of
            // the null used for a failed search.
            OperationFailedException ofe = new OperationFailedException(ne);
            logger.throwing(CLASS_NAME, "getGroupNames", ofe);
            throw ofe;
        }

        String[] toReturn = Utils.convertStrListToStrArray(groupNames);

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "getGroupNames", Utils.concateString(toReturn, ", "));
        }

        return toReturn;
    } // getGroupNames

    /**
     * Searches entries under the base DN.
     * 
     * @param type - group or user
     * @return search result
     * @exception InvalidSearchControlsException
     */
    NamingEnumeration<SearchResult> searchForRoles(int type) throws InvalidSearchControlsException {

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "searchForRoles", Integer.valueOf(type));
        }

        String searchFilter = null;
        String[] requestedAttributes = null;

        // TYPE_GROUP requests, in this order, the optional group name attribute, the optional
        // group ID number attribute, and then all member attributes.
        switch (type) {
        case TYPE_GROUP: {
            searchFilter = this.searchFilterGenerator.getSearchForGroupsFilter();
            String groupNameAttrId = this.searchFilterGenerator.getGroupNameAttr();
            int membersLength =
                    this.searchFilterGenerator.getMemberString().length;
            int attrsNum = membersLength;

            if (!Utils.isEmpty(groupNameAttrId)) {
                attrsNum++;
            }
            if (this.searchFilterGenerator.checkPrimaryGroupFlag()) {
                attrsNum++;
            }

            // Example: with two member attributes, a group name attribute set and the primary
            // group flag on, attrsNum is 4 and the array becomes group name, group ID number,
            // member 0, member 1; with neither option it equals the member count.
            requestedAttributes = new String[attrsNum];
            
            int startIndex = 0;

            if (!Utils.isEmpty(groupNameAttrId)) {
                requestedAttributes[startIndex] = groupNameAttrId;
                startIndex++;
            }

            if (this.searchFilterGenerator.checkPrimaryGroupFlag()) {
                requestedAttributes[startIndex] = this.searchFilterGenerator.getGroupIDNumberAttr();
                startIndex++;
            }

            // startIndex counts the optional entries already placed; when it is 0 the generator's
            // member array is used directly instead of being copied into the newly sized array.
            if ( startIndex > 0) {
                System.arraycopy(this.searchFilterGenerator.getMemberString(), 0,
                        requestedAttributes, startIndex, membersLength);
            } else {
                requestedAttributes = this.searchFilterGenerator.getMemberString();
            }

            break;
        }
        case TYPE_USER: {
            // Users need the login attribute, plus the attribute holding their primary group when
            // the primary group flag is on.
            searchFilter = this.searchFilterGenerator.getSearchForUsersFilter();
            if (this.searchFilterGenerator.checkPrimaryGroupFlag()) {
                requestedAttributes =
                        new String[] {
                                this.searchFilterGenerator.getLoginName(),
                                this.searchFilterGenerator.getUserPrimaryGroupAttr()
                        };
            } else {
                requestedAttributes =
                        new String[] {
                        this.searchFilterGenerator.getLoginName()
                        };
            }

            break;
        }
        default: {

            // Any other type is rejected with IllegalArgumentException before any search is made.
            IllegalArgumentException iae =
                    new IllegalArgumentException(Msg.formatter.getString("ALR1161E_SearchEngine_ILLEGAL_ROLE_TYPE"));
            logger.throwing(CLASS_NAME, "searchForRoles", iae);
            throw iae;
        }
        } // switch

        NamingEnumeration<SearchResult> result = this.performSearch(searchFilter, requestedAttributes);

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "searchForRoles");
        }

        return result;
    } // searchForRoles

    /**
     * Initializes parameters and the directory environment.
     * 
     * @exception BadConfigurationException, InvalidNameException
     */
    private void init() throws BadConfigurationException {

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "init");
        }

        String ldapHost = ""; //$NON-NLS-1$
        String ldapPort = ""; //$NON-NLS-1$
        // Stays -1 only when pooling is off, in which case no pool is created to read it.
        long connectionTimeout = -1;

        try {
            // InvalidNameException raised by any property read in this try block is turned into
            // BadConfigurationException by the catch below, failing construction.
            ldapHost = this.utils.getRequiredPropertyValue("com.ibm.lwi.LDAPHost");
            ldapPort = this.utils.getRequiredPropertyValue("com.ibm.lwi.LDAPPort");

            //Admin username
            this.dirAdminUsername = this.utils.getProperty("com.ibm.lwi.LDAPAdminUser");

            // An empty admin user means anonymous binding; the password property is then never
            // read and dirAdminPassword stays null.
            this.anonymousAccessFlag = Utils.isEmpty(this.dirAdminUsername);

            if (logger.isLoggable(FINER_LEVEL) 
                    && this.anonymousAccessFlag) {
                logger.logp(FINER_LEVEL, CLASS_NAME, "init", 
                        "Administrator username property is empty (for com.ibm.lwi.LDAPAdminUser). Setting anonymous access flag to true.");
            }

            if (!this.anonymousAccessFlag) {
                // User Password
                String encodedPassword = this.utils.getProperty("com.ibm.lwi.LDAPAdminPassword", true);
                if (Utils.isEmpty(encodedPassword)) {
                    if (logger.isLoggable(FINER_LEVEL)) {
                        logger.logp(FINER_LEVEL, CLASS_NAME, "init", 
                                "Administrator password property is empty (for com.ibm.lwi.LDAPAdminPassword).");
                    }

                    // An empty value is stored without decoding; setEnvironment later adds it as
                    // credentials only if it is not null.
                    this.dirAdminPassword = encodedPassword;
                } else {
                    this.dirAdminPassword = decriptPassword(encodedPassword);
                }
            }

            // Directory Base
            this.baseDN = this.utils.getRequiredPropertyValue("com.ibm.lwi.LDAPBase");
            // Case Senitivity Flag
            this.caseSensitiveFlag = 
                this.utils.
                getBooleanProperty(
                        "com.ibm.lwi.security.username.caseSensitive", 
                        "ALR1151E_SearchEngine_ERR_UNSUPPORTED_CASE_SENSETIVITY_FLAG_PROPERTY");

            // The pooling switch decides below whether a timeout is read and whether a
            // DirContextPool is created.
            this.useConnectionPool = 
                this.utils.
                getBooleanProperty(
                        "com.ibm.lwi.ldap.rm.connect.pool", 
                        "ALR1442E_ConnectionPool_UNSUPPORTED_CONNECTION_POOL_FLAG_VALUE_ERR");

            if (this.useConnectionPool) {
                String timeoutStr = this.utils.getProperty("com.ibm.lwi.ldap.rm.connect.timeout");
                // An empty timeout falls back to DEFAULT_CONNECTION_POOLING_TIMEOUT, 20000; a
                // value that is not a whole number, such as 20s, fails construction with
                // BadConfigurationException.
                if (!Utils.isEmpty(timeoutStr)) {
                    try {
                        connectionTimeout = Long.parseLong(timeoutStr);
                    }
                    catch (NumberFormatException nfe) {
                        BadConfigurationException bce =
                                new BadConfigurationException(Msg.formatter.getString(
                                "ALR1443E_ConnectionTimeout_VALUE_PARSING_FAILED"),
                                nfe);
                        logger.throwing(CLASS_NAME, "init", bce);
                        throw bce;
                    }
                } else {
                    connectionTimeout = DEFAULT_CONNECTION_POOLING_TIMEOUT;
                }
            }
            
        } catch (InvalidNameException ine) {
            BadConfigurationException bce =
                    new BadConfigurationException (
                            Msg.formatter.getString("ALR1155E_SearchEngine_INITIATION_FAILED"),
                    ine);
            if (logger.isLoggable(FINER_LEVEL)) {
                logger.throwing(CLASS_NAME, "init", bce);
            }

            throw bce;
        }

        //ldap host,ldap address, adminDN, LDAP password
        this.ldapUrl = "ldap://" + ldapHost + ":" + ldapPort; //$NON-NLS-1$

        // Optional alias dereferencing setting, copied into the environment only when it is not
        // empty.
        String derefAliases = this.utils.getProperty("java.naming.ldap.derefAliases");
        
        // Built only after all fields above are set, because setEnvironment reads
        // anonymousAccessFlag and the credentials.
        this.envRoot =
                setEnvironment(LDAP_PROVIDER, this.ldapUrl, this.dirAdminUsername, 
                        this.dirAdminPassword, derefAliases);

        if (this.useConnectionPool) {
            // The pool gets the same envRoot, alias and protocol as an unpooled connect would use,
            // plus the timeout parsed above.
            this.connectionPool = new DirContextPool(
                    this.utils.getAlias(), 
                    this.envRoot, 
                    null, 
                    this.utils.getProtocol(), 
                    connectionTimeout
                    );
        }
        
        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "init");
        }
    } // init

    /**
     * Performs the user search by name
     * 
     * @param username - user name
     * @param requestedAttributes - the attributes to load
     * @return result if found, else null
     * @throws ConnectionFailedException
     */
    SearchResult findUser(String username, String[] requestedAttributes)
            throws ConnectionFailedException {

        if (logger.isLoggable(FINER_LEVEL)) {
            Object[] params = {"username", username, 
                    "requestedAttributes", Utils.concateString(requestedAttributes, ", ")};
            logger.entering(CLASS_NAME, "findUser", params);
        }

        SearchResult runResult = null;
        // An empty filter from the generator means users cannot be searched by name directly; then
        // every user entry is fetched and its login values are compared here.
        String userByNameFilter = this.searchFilterGenerator.geFilterForUser(username);

        if (Utils.isEmpty(userByNameFilter)) {
            // search all users and match by name

            NamingEnumeration<SearchResult> result = null;
            boolean objectFound;
            boolean multipleLoginAttr;
            SearchResult tempResult;

            try {
                result = 
                    performSearch(this.searchFilterGenerator.getSearchForUsersFilter(), requestedAttributes);
                objectFound = false;
                multipleLoginAttr = false;
                tempResult = null;
            } 
            catch (InvalidSearchControlsException isce) {
                ConnectionFailedException cfe = new ConnectionFailedException(isce);
                logger.throwing(CLASS_NAME, "findUser", cfe);
                throw cfe;
            }

            // The scan stops after the first entry with a matching login value; with case
            // sensitivity off, the name Bob matches a stored bob.
            while (result.hasMoreElements() && !objectFound) {
                tempResult = result.nextElement();
                Attributes userAttributes = tempResult.getAttributes();
                Attribute loginAttrValue = userAttributes.get(this.searchFilterGenerator.getLoginName());

                if (!Utils.isEmpty(loginAttrValue)) {
                    String loginName = null;
                    // multipleLoginAttr is only reported in the FINEST log after the scan and does
                    // not affect which entry is returned.
                    if (loginAttrValue.size() > 1) {
                        multipleLoginAttr = true;
                    }
                    try {
                        // All values of the entry are compared, so a match on any value of a
                        // multi-valued login attribute selects that entry.
                        for (int i = 0; i < loginAttrValue.size(); i++) {
                            loginName = (String) loginAttrValue.get(i);
    
                            if ((this.caseSensitiveFlag && username.equals(loginName)) 
                                    || (!this.caseSensitiveFlag && username.equalsIgnoreCase(loginName))) {
                                objectFound = true;
                                runResult = tempResult;
                            } 
                            else {
                                if(logger.isLoggable(FINEST_LEVEL)) {
                                    logger.logp(FINEST_LEVEL, CLASS_NAME, "findUser", loginName);
                                }
                            }
                        }
                    }
                    catch (NamingException ne) {
                        // A failure reading a value is logged as a warning and the scan continues
                        // with the next entry instead of failing the lookup.
                        if(logger.isLoggable(Level.WARNING)) {
                            logger.logp(Level.WARNING, CLASS_NAME, "findUser", 
                                    Msg.formatter.getString("ALR1173E_SearchEngine_WARNING_UNEXPECTED_EXCEPTION_THROWN"));
                        }
                    }
                } else {
                    // null or empty login name attribute's value
                    if(logger.isLoggable(Level.WARNING)) {
                        String message = Msg.formatter.getString("ALR1172E_SearchEngine_WARNING_EMPTY_LOGIN_ATTRIBUTE");
                        // The entry's DN is prefixed to the warning only when FINER logging is
                        // also enabled.
                        if(logger.isLoggable(FINER_LEVEL)) {
                            String objectDn = tempResult.getName();
                            if (!Utils.isEmpty(objectDn)) {
                                message = objectDn + SPACE_STR + message;
                            }
                        }
                        logger.logp(Level.WARNING, CLASS_NAME, "findUser", message);
                    }
                }
            } // while
            Utils.closeResults(result);

            if (logger.isLoggable(FINEST_LEVEL)) {
                // tempResult stays null only when the search returned no entries; entries without
                // a match leave runResult null but not tempResult.
                if (tempResult == null) {
                    logger.logp(FINEST_LEVEL, CLASS_NAME, "findUser", "Nothing is found by the search.");
                }
                if (multipleLoginAttr) {
                    logger.logp(FINEST_LEVEL, CLASS_NAME, "findUser", "Multiple login attribute values found.");
                }
            }

        } else {

            try {

                if (logger.isLoggable(FINEST_LEVEL)) {
                    logger.logp(FINEST_LEVEL, CLASS_NAME, "findUser", "searchFilter: " + userByNameFilter);
                }

                NamingEnumeration<SearchResult> lstResult = 
                    performSearch(userByNameFilter, requestedAttributes);

                // With a name filter only the first result is taken; any further matching entries
                // are ignored.
                if (lstResult != null && lstResult.hasMoreElements()) {
                    runResult = lstResult.nextElement();
                    // should have one result
                }
                Utils.closeResults(lstResult);
            } catch (InvalidSearchControlsException e) {
                ConnectionFailedException cfe = new ConnectionFailedException(e);
                logger.throwing(CLASS_NAME, "findUser", cfe);
                throw cfe;
            }
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "findUser", 
                    Utils.toLogString(runResult));
        }

        return runResult;
    } // findUser

    /**
     * Performs group search by name
     * 
     * @param groupname - group name
     * @param requestedAttributes - the attributes to load
     * @return search result if object is found, else null
     * @throws ConnectionFailedException
     */
    SearchResult findGroup(String groupname, String[] requestedAttributes)
            throws ConnectionFailedException {

        if (logger.isLoggable(FINER_LEVEL)) {
            String[] params = {"groupname", groupname, 
                    "requestedAttributes", Utils.concateString(requestedAttributes, ", ")};
            logger.entering(CLASS_NAME, "findGroup", 
                    params);
        }

        SearchResult runResult = null;
        // As in findUser, an empty filter from the generator selects the scan of all groups below
        // instead of a direct search.
        String groupByNameFilter = this.searchFilterGenerator.getFilterForGroup(groupname);

        if (Utils.isEmpty(groupByNameFilter)) {
            // search all groups and match by name
            NamingEnumeration<SearchResult> result = null;

            try {
                result = performSearch(this.searchFilterGenerator.getSearchForGroupsFilter(), requestedAttributes);
            }
            catch (InvalidSearchControlsException isce) {
                ConnectionFailedException cfe = new ConnectionFailedException(isce);
                logger.throwing(CLASS_NAME, "findGroup", cfe);
                throw cfe;
            }

            boolean objectFound = false;
            SearchResult tempResult = null;
            String groupNameAttribute = this.searchFilterGenerator.getGroupNameAttr();
            // Matching uses the group name attribute when one is configured and falls back to the
            // DN for entries without a usable value.
            boolean useAttribute = !Utils.isEmpty(groupNameAttribute);

            try {
                while (result.hasMoreElements() && !objectFound) {

                    tempResult = result.nextElement();
                    boolean nameFound = false;

                    if (useAttribute) {
                        Attributes attributes = tempResult.getAttributes();
                        Attribute groupNameAttr = attributes.get(groupNameAttribute);
                        if (!Utils.isEmpty(groupNameAttr)) {
                            NamingEnumeration<?> groupNameVals = groupNameAttr.getAll();
                            while (groupNameVals.hasMoreElements()) {
                                String resGroupName = (String) groupNameVals.nextElement();
                                if (!Utils.isEmpty(resGroupName)) {
                                    nameFound = true;
                                    // On a match the inner loop breaks and the outer loop ends
                                    // because objectFound is set; otherwise the value is only
                                    // logged at FINEST.
                                    if ((this.caseSensitiveFlag && groupname.equals(resGroupName)) 
                                            || (!this.caseSensitiveFlag && groupname.equalsIgnoreCase(resGroupName))) {
                                        objectFound = true;
                                        runResult = tempResult;
                                        break;
                                    } 
                                    else {
                                        if (logger.isLoggable(FINEST_LEVEL)) {
                                            logger.logp(FINEST_LEVEL, CLASS_NAME, "findGroup", resGroupName);
                                        }
                                    }
                                }
                            } // while
                        } // !Utils.isEmpty(groupNameAttr)
                    } // if

                    if (!nameFound) {
                        String name = tempResult.getName();

                        // fetchName returns the unescaped value of the first RDN, so for
                        // cn=Sales,ou=groups the comparison is against Sales.
                        name = fetchName(name);

                        if ((this.caseSensitiveFlag && groupname.equals(name)) 
                                || 
                                (!this.caseSensitiveFlag && groupname.equalsIgnoreCase(name))) {
                            objectFound = true;
                            runResult = tempResult;
                        }
                        else if (logger.isLoggable(FINEST_LEVEL)) {
                            logger.logp(FINEST_LEVEL, CLASS_NAME, "findGroup", "From DN: " + name);
                        }
                    }
                } // while
                Utils.closeResults(result);

            } 
            catch (NamingException ne) {
                // Failures while reading the results become OperationFailedException, while a
                // failed search above becomes ConnectionFailedException.
                OperationFailedException ofe = new OperationFailedException(ne);
                logger.throwing(CLASS_NAME, "getGroupNames", ofe);
                throw ofe;
            }

            // Only an empty enumeration returns here; when entries exist but none match, runResult
            // is still null and the exit below returns it.
            if (tempResult == null) {
                if (logger.isLoggable(FINER_LEVEL)) {
                    if (logger.isLoggable(FINEST_LEVEL)) {
                        logger.logp(FINEST_LEVEL, CLASS_NAME, "findGroup", "Nothing is found by the search.");
                    }

                    logger.exiting(CLASS_NAME, "findGroup", null);

                }
                return null;
            } // no results - return

        } else {
            try {

                if (logger.isLoggable(FINEST_LEVEL)) {
                    logger.logp(FINEST_LEVEL, CLASS_NAME, "findGroup", "searchFilter: " + groupByNameFilter);
                }

                NamingEnumeration<SearchResult> lstResult = 
                    performSearch(groupByNameFilter, requestedAttributes);

                if (lstResult != null && lstResult.hasMoreElements()) {
                    runResult = lstResult.nextElement();
                    // should have one result
                }
                Utils.closeResults(lstResult);
            } 
            catch (InvalidSearchControlsException e) {
                ConnectionFailedException cfe = new ConnectionFailedException(e);
                logger.throwing(CLASS_NAME, "findGroup", cfe);
                throw cfe;
            }
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "findGroup", Utils.toLogString(runResult));
        }

        return runResult;
    } // findGroup

    /**
     * Gets all groups where the user is a member.
     * 
     * @param username - user name
     * @return group names or empty array if none
     * @throws ConnectionFailedException
     */
    String[] getGroupsByUser(String username) throws ConnectionFailedException {

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "getGroupsByUser", username);
        }

        // The user is looked up with the attributes the generator lists for group searches; the
        // primary group attribute read below is present only if that list includes it.
        SearchResult userObject = 
            this.findUser(username, this.searchFilterGenerator.getUserAttributesForGroupSearch());

        // An unknown user gives null, while a known user with no groups gives an empty array.
        if (userObject == null) {

            if (logger.isLoggable(FINER_LEVEL)) {
                logger.exiting(CLASS_NAME, "getGroupsByUser", 
                        "null - user not found for name: " + username);
            }

            return null;
        } // return when user object not found

        String memberStr = null;
        // Member values are either the plain user name in member-UID mode or the user's full DN;
        // without a namespace name, the DN is rebuilt from the relative name plus the base DN.
        if (this.searchFilterGenerator.useMemberUIDFlag()) {
            memberStr = username;
        } else {
            memberStr = userObject.getNameInNamespace();
            if (Utils.isEmpty(memberStr)) {
                userObject.setRelative(true);
                String relativeDN = userObject.getName();
                memberStr = buildDN(relativeDN);
            }
        }

        // Get primary group
        // search for groups where the user is a member
        // only when the primary group flag is turned on
        String gid = null;
        // gid stays null when the flag is off or the attribute is empty, and is still passed as
        // the first filter argument below.
        if (this.searchFilterGenerator.checkPrimaryGroupFlag()) {
            try {
                Attributes userAttributes = userObject.getAttributes();
                Attribute gidAttribute = 
                    userAttributes.get(this.searchFilterGenerator.getUserPrimaryGroupAttr());

                if (!Utils.isEmpty(gidAttribute)) {
                    NamingEnumeration<?> attrValues = gidAttribute.getAll();
                    // Only the first value of the primary group attribute is used.
                    if (attrValues.hasMoreElements()) {
                        gid = (String) attrValues.next();
                    }
                }
            } 
            catch (NamingException ne) {
                OperationFailedException ofe =
                        new OperationFailedException("Faled to retrieve primary group attribute (" //$NON-NLS-1$
                        + this.searchFilterGenerator.getUserPrimaryGroupAttr() //$NON-NLS-1$
                        + ") value for user: " + username, ne); //$NON-NLS-1$
                logger.throwing(CLASS_NAME, "getGroupsByUser", ofe);

                throw ofe;
            }
        }

        String groupNameAttrID = this.searchFilterGenerator.getGroupNameAttr();
        String[] groupReqAttributes = null;
        HashMap<String, Object> groups = new HashMap<String, Object>();
        // variable to check group name flag

        boolean useGroupNameAttr = !Utils.isEmpty(groupNameAttrID);

        // Without a group name attribute groupReqAttributes stays null, which makes JNDI return
        // all attributes of each group.
        if (useGroupNameAttr) {
            groupReqAttributes = new String[] {groupNameAttrID};
        }

        try {

            // gid and memberStr fill the {0} and {1} placeholders of the generator's filter, and
            // JNDI escapes each argument as a filter value.
            NamingEnumeration<SearchResult> groupEnum =
                    performSearch(this.searchFilterGenerator.getFilterForGroupsByMemberAndGID(),
                    groupReqAttributes, new String[] {gid, memberStr});

            if (groupEnum != null) {
                while (groupEnum.hasMoreElements()) {
                    SearchResult sr = groupEnum.next();

                    if (useGroupNameAttr) {
                        Attributes groupAttributes = sr.getAttributes();
                        Attribute groupNameAttr = 
                            groupAttributes.get(this.searchFilterGenerator.getGroupNameAttr());

                        // A group whose name attribute is missing or empty is skipped with a
                        // warning instead of failing the whole lookup.
                        if (Utils.isEmpty(groupNameAttr)) {
                            logger.logp(
                                    Level.WARNING, CLASS_NAME, "getGroupsByUser", 
                                    Msg.formatter.getString("ALR1169E_SearchEngine_EMPTY_GROUP_NAME_ATTR_VAL",
                                            this.searchFilterGenerator.getGroupNameAttr(),
                                            username));
                            // continue with next group search result
                            continue;
                        }

                        NamingEnumeration<?> groupNames = groupNameAttr.getAll();

                        while (groupNames.hasMoreElements()) {
                            String groupName = (String) groupNames.next();
                            // Names are kept as HashMap keys, so a group reached twice, for
                            // example by membership and by primary group, appears once, and the
                            // returned order is not defined.
                            groups.put(groupName, null);
                        } // while name values
                    } // if use group name attribut
                    else {
                        // group name attribute not used - get name from Directory
                        String dn = sr.getNameInNamespace();

                        // check the DN for NULL value
                        if (dn == null) {
                            logger.logp(Level.WARNING, CLASS_NAME, "getGroupsByUser", 
                                    Msg.formatter.getString("ALR1170E_SearchEngine_NO_GROUP_NAME_ERR", username));
                            // continue with the next group
                            continue;
                        }

                        // try to create group's name on base of DN
                        if (dn.length() == 0) {
                            // An empty DN denotes the base entry itself, so the base DN is parsed
                            // in its place.
                            dn = this.baseDN;
                        }
                        String groupName = RoleName.parseDn(dn);
                        groups.put(groupName, null);
                    } // else groupename attribute is not used
                } // for each group search result
            } // if

        } 
        catch (NamingException ne) {
            // This also catches InvalidSearchControlsException from performSearch, since it is a
            // NamingException; both become ConnectionFailedException naming the member value.
            ConnectionFailedException cfe =
                    new ConnectionFailedException(
                            Msg.formatter.getString("ALR1171E_SearchEngine_FAILED_TO_SEARCH_GROOPS_BY_MEMBER",
                            memberStr), ne);
            logger.throwing(CLASS_NAME, "getGroupsByUser", cfe);
            throw cfe;
        }

        Set<String> keySet = groups.keySet();
        // An empty map yields an array of length 0 for a known user without groups.
        String[] groupNames = keySet.toArray(new String[groups.size()]);

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "getGroupsByUser", groupNames);
        }

        return groupNames;
    }

    /**
     * Gets all users who are members of specified group/role.
     * 
     * @param groupname - group name
     * @return array of user names/ids or empty array
     * @throws OperationFailedException
     * @throws ConnectionFailedException
     */
    String[] getUsersByGroup(String groupname) throws OperationFailedException {

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.entering(CLASS_NAME, "getUsersByGroup", groupname);
        }

        // The group is located with the attributes the generator lists for member searches; member
        // and group ID values read below come only from this entry.
        SearchResult groupObj = 
            this.findGroup(groupname, this.searchFilterGenerator.getGroupAttributesForMembersSearch());

        if (groupObj == null) {
            if (logger.isLoggable(FINER_LEVEL)) {
                logger.exiting(CLASS_NAME, "getUsersByGroup", 
                        "null - group not found for name: " + groupname);
            }
            return null;
        }

        Attributes groupAttributes = groupObj.getAttributes();
        String[] memberAttributes = this.searchFilterGenerator.getMemberString();
        // Keys will be used for user query, and null wal be put as values
        HashMap<String, Object> memberStrings = new HashMap<String, Object>();

        try {
            // Values of every configured member attribute are merged into one key set, so a member
            // listed under two attributes is resolved once.
            for (int i = 0; i < memberAttributes.length; i++) {

                String memberAttrID = memberAttributes[i];

                Attribute runAttribute = groupAttributes.get(memberAttrID);

                if (!Utils.isEmpty(runAttribute)) {
                    NamingEnumeration<?> attrValues = runAttribute.getAll();

                    while (attrValues.hasMoreElements()) {
                        String memberAttrVal = (String) attrValues.next();
                        memberStrings.put(memberAttrVal, null);
                    } // while
                } // !Utils.isEmpty(runAttribute)

            } // for
        } 
        catch (NamingException ne) {
            // throw if NamingEntry throws 
            OperationFailedException ofe =
                    new OperationFailedException(Msg.formatter.getString("ALR1438E_SearchEngine_FAILED_TO_GET_MEMBERS_FROM_GROUP",
                    groupname));
            logger.throwing(CLASS_NAME, "getUsersByGroup", ofe);
            throw ofe;
        }

        String[] userIDAttributes = null;
        // Keys will be used for user ID query
        HashMap<String, Object> members = null;

        // In member-UID mode the member values already are user names; otherwise each one is
        // treated as a DN and resolved to login names.
        if (this.searchFilterGenerator.useMemberUIDFlag()) {
            members = memberStrings;
        } else {
            // loading Users
            members = new HashMap<String, Object>();
            userIDAttributes = new String[] {this.searchFilterGenerator.getLoginName()};
            DirContext dirCtx = null;

            try {

                // One connection serves all member lookups and is closed in the finally block,
                // also after a failure.
                dirCtx = connect(this.envRoot);

                Set<String> memKeys = memberStrings.keySet();

                for (String memberDN : memKeys) {

                    // Only the login attribute is requested for each member DN; every value of it
                    // is added, so one member DN can contribute several names.
                    Attributes loginNameAttrs = dirCtx.getAttributes(memberDN, userIDAttributes);

                    if (loginNameAttrs != null) {
                        NamingEnumeration<? extends Attribute> loginEnum = loginNameAttrs.getAll();
                        while (loginEnum.hasMoreElements()) {
                            Attribute attr = loginEnum.next();
                            NamingEnumeration<?> loginNames = attr.getAll();
                            while (loginNames.hasMoreElements()) {
                                members.put((String) loginNames.next(), null);
                            }
                        }
                    }
                } // for
            } 
            catch (NamingException ne) {
                ConnectionFailedException cfe =
                        new ConnectionFailedException(
                                Msg.formatter.getString("ALR1439E_SearchEngine_FAILED_TO_GET_LOGIN_NAME_ATTRIBUTE_VALS"),
                        ne);
                logger.throwing(CLASS_NAME, "getUsersByGroup", cfe);
                throw cfe;
            }
            finally {
                disconnect(dirCtx);
            }
        } // else use DNs

        // Searching for users with specified Group ID number as primary GID
        // first get the primary group ID number

        // if primary group attributes is required
        if (this.searchFilterGenerator.checkPrimaryGroupFlag()) {

            Attribute gidAttrAttribute =
                    groupAttributes.get(this.searchFilterGenerator.getGroupIDNumberAttr());
            String primaryGroupID = null;

            try {
                if (!Utils.isEmpty(gidAttrAttribute)) {
                    NamingEnumeration<?> attrValues = gidAttrAttribute.getAll();

                    if (attrValues.hasMoreElements()) {
                        // String.valueOf turns the first value into text; when the attribute is
                        // empty primaryGroupID stays null and null is still passed as the filter
                        // argument.
                        primaryGroupID = String.valueOf(attrValues.next());
                    }
                }

                // userIDAttributes is still null here only in member-UID mode, where the DN branch
                // above did not set it.
                if (userIDAttributes == null) {
                    userIDAttributes = new String[] {this.searchFilterGenerator.getLoginName()};
                }

                NamingEnumeration<SearchResult> memberObjects =
                        performSearch(this.searchFilterGenerator.getFilterForUsersByGID(),
                        userIDAttributes, new String[] {primaryGroupID});

                if (memberObjects != null) {
                    // for each user
                    while (memberObjects.hasMoreElements()) {

                        SearchResult sr = memberObjects.next();
                        Attributes userAttributes = sr.getAttributes();
                        Attribute userLoginNameAttr =
                                userAttributes.get(this.searchFilterGenerator.getLoginName());

                        if (Utils.isEmpty(userLoginNameAttr)) {
                            // A user found by primary group ID but without a login value is
                            // skipped with a warning naming the attribute, group and DN.
                            logger.logp(
                                    Level.WARNING, CLASS_NAME, "getUsersByGroup", 
                                    Msg.formatter.getString("ALR1440E_SearchEngine_EMPTY_LOGIN_NAME_ATTR_FOR_MEMBER",
                                            this.searchFilterGenerator.getLoginName(),
                                            groupname,
                                            sr.getNameInNamespace()));
                            // getting next user found by primary group search
                            continue;
                        }

                        NamingEnumeration<?> loginNames = userLoginNameAttr.getAll();

                        while (loginNames.hasMoreElements()) {
                            members.put((String) loginNames.next(), null);
                        }
                    } // while user object found by primary group id parameter
                } // if found users with primary group ID number

            } 
            catch (NamingException ne) {
                ConnectionFailedException cfe = new ConnectionFailedException(
                        Msg.formatter.getString("ALR1441E_SearchEngineFAILURE_DURING_SEARCH_USERS_BY_PRIMARY_GID",
                        primaryGroupID), ne);
                logger.throwing(CLASS_NAME, "getUsersByGroup", cfe);
                throw cfe;
            }
        } // primary group ID is used

        // get the array of member names
        Set<String> memberKeys = members.keySet();
        // The result merges direct members and primary-group members without duplicates; an
        // existing group with neither gives an empty array, a missing group gives null.
        String[] memberNames = memberKeys.toArray(new String[members.size()]);

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "getUsersByGroup", memberNames);
        }

        return memberNames;
    }

    /**
     * Performs search by the role type and role name
     * 
     * @param roleType - role type
     * @param rolename - role name
     * @param requestedAttributes - attributes to load
     * @return search result if found, else null
     * @throws ConnectionFailedException
     */
    SearchResult findRoleObject(int roleType, String rolename, String[] requestedAttributes)
            throws ConnectionFailedException {

        if (logger.isLoggable(FINER_LEVEL)) {
            Object[] params = {"roleType", String.valueOf(roleType), 
                    "rolename", rolename, 
                    "requestedAttributes", Utils.concateString(requestedAttributes, ", ")};
            logger.entering(CLASS_NAME, "findRoleObject", params);
        }

        SearchResult runResult = null;

        // Any roleType other than TYPE_GROUP, including an invalid value, is handled as a user
        // lookup.
        if (roleType == TYPE_GROUP) {
            runResult = findGroup(rolename, requestedAttributes);
        }        
        else            //this is the TYPE_USER
        {
            runResult = findUser(rolename, requestedAttributes);
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "findRoleObject", 
                    Utils.toLogString(runResult));
        }

        return runResult;
    } // findRoleObject

    /**
     * Searches for specified by search filter objects
     * 
     * @param searchFilter - search filter
     * @param requestedAttributes - attributes to load
     * @return search result
     * @throws InvalidSearchControlsException
     */
    NamingEnumeration<SearchResult> performSearch(String searchFilter, String[] requestedAttributes)
            throws InvalidSearchControlsException {

        if (logger.isLoggable(FINER_LEVEL)) {
            String[] params = {"searchFilter: ", searchFilter, 
                    " requestedAttributes: ", Utils.concateString(requestedAttributes, ", ")};
            logger.entering(CLASS_NAME, "performSearch", params);
        }

        // connect runs before the try, so a connection failure propagates directly and no
        // disconnect is attempted.
        DirContext srchContext = connect(this.envRoot);
        NamingEnumeration<SearchResult> sre = null;

        try {
            // Subtree scope covers the base entry and every entry below it; entries come back
            // without bound objects and with only the requested attributes, where null means all
            // and an empty array means none.
            SearchControls srchControls = new SearchControls();
            srchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            srchControls.setReturningObjFlag(false);
            srchControls.setReturningAttributes(requestedAttributes);

            sre = srchContext.search(this.baseDN, searchFilter, srchControls);
        } 
        catch (NamingException ne) {
            // Any NamingException from the search is replaced, not chained, by
            // InvalidSearchControlsException; the original is logged at INFO.
            InvalidSearchControlsException isce =
                    new InvalidSearchControlsException(Msg.formatter.getString("ALR1157E_SearchEngine_INVALID_SEARCH_CONTROLS"));
            if (logger.isLoggable(INFO_LEVEL)) {
                logger.logp(INFO_LEVEL, CLASS_NAME, "performSearch", 
                        Msg.formatter.getString(
                            "ALR1180I_SearchEngine_EXCEPTION_DURING_PROCESSING",
                            ne.getClass().getName(), "searching directory"),
                            ne);
            }

            logger.throwing(CLASS_NAME, "performSearch", isce);
            throw isce;

        }
        finally {
            // The context is closed in the finally block on both paths, before the enumeration is
            // handed to the caller.
            disconnect(srchContext);
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "performSearch", 
                    Utils.objectToString(sre));
        }

        return sre;
    } // performSearch

    /**
     * Searches for specified by search filter objects
     * 
     * @param searchFilter - search filter
     * @param requestedAttributes - attributes to load
     * @param filterParams - arguments substituted into the search filter
     * @return search result
     * @throws InvalidSearchControlsException
     */
    NamingEnumeration<SearchResult> performSearch(String searchFilter,
            String[] requestedAttributes, String[] filterParams)
            throws InvalidSearchControlsException {

        if (logger.isLoggable(FINER_LEVEL)) {
            String[] params = {"searchFilter: ", searchFilter, 
                    " requestedAttributes: ", Utils.concateString(requestedAttributes, ", "), 
                    " filterParams: ", Utils.concateString(filterParams, ", ")};
            logger.entering(CLASS_NAME, "performSearch", params);
        }

        DirContext srchContext = connect(this.envRoot);

        NamingEnumeration<SearchResult> sre = null;

        try {
            SearchControls srchControls = new SearchControls();
            srchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            srchControls.setReturningObjFlag(false);
            srchControls.setReturningAttributes(requestedAttributes);

            // Each filterParams entry replaces the matching {n} placeholder and JNDI escapes it,
            // so characters such as * or ( in a name are matched literally.
            sre = srchContext.search(this.baseDN, searchFilter, filterParams, srchControls);
        } 
        catch (NamingException ne) {
            InvalidSearchControlsException isce = 
                new InvalidSearchControlsException(Msg.formatter.getString("ALR1157E_SearchEngine_INVALID_SEARCH_CONTROLS"));

            if (logger.isLoggable(INFO_LEVEL)) {
                logger.logp(INFO_LEVEL, CLASS_NAME, "performSearch", 
                        Msg.formatter.getString(
                            "ALR1180I_SearchEngine_EXCEPTION_DURING_PROCESSING",
                            ne.getClass().getName(), "searching directory"),
                        ne);
            }

            logger.throwing(CLASS_NAME, "performSearch", isce);
            throw isce;
        }
        finally {
            disconnect(srchContext);
        }

        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "performSearch", Utils.objectToString(sre));
        }
        
        return sre;
    } // performSearch

    /**
     * Decodes the stored admin password with PasswordUtil.decode; a CORBA UserException from
     * decoding becomes BadConfigurationException, which fails construction of the engine.
     */
    private static String decriptPassword(String encripted) throws BadConfigurationException {

        String toReturn = null;

        try {
            toReturn = PasswordUtil.decode(encripted);
        } catch (UserException e) {

            BadConfigurationException bce = new BadConfigurationException(e);

            logger.throwing(CLASS_NAME, "decriptPassword", bce);
        
            throw bce;
        }

        return toReturn;
    }
    
    /**
     * Builds the JNDI environment for connecting to the LDAP directory.
     * 
     * @param ldapProvider
     * @param ldapUrl
     * @param user
     * @param password
     * @param derefAliases
     * @return environment hashtable
     */
    private Hashtable<String, String> setEnvironment(String ldapProvider, String ldapUrl, 
            String user, String password, String derefAliases) {

        // ENV_SIZE only sets the initial capacity; the entries below are added depending on the
        // access mode and options.
        Hashtable<String, String> environment = new Hashtable<String, String> (ENV_SIZE);

        environment.put(Context.INITIAL_CONTEXT_FACTORY, ldapProvider);

        environment.put(Context.PROVIDER_URL, ldapUrl);

        // Anonymous mode sets authentication to none and never adds a principal or credentials.
        if (this.anonymousAccessFlag) {
            environment.put(Context.SECURITY_AUTHENTICATION, SECURITY_LEVEL_NONE);
        } else {
            environment.put(Context.SECURITY_AUTHENTICATION, SECURITY_LEVEL_SIMPLE);

            // The principal is added only when not empty, while any non-null password, including
            // an empty string, is added as credentials.
            if (!Utils.isEmpty(user)) {
                //user domain name
                environment.put(Context.SECURITY_PRINCIPAL, user);
            }

            if (password != null) {
                environment.put(Context.SECURITY_CREDENTIALS, password);
            }
        }

        // Alias dereferencing is added only when configured, so otherwise the provider's default
        // applies.
        if (!Utils.isEmpty(derefAliases)) {
            environment.put("java.naming.ldap.derefAliases", derefAliases);
        }
        
        return environment;
    } // setEnvironment

    /**
     * Builds the full DN by appending the base DN to the relative DN.
     * 
     * @param relativeDN - DN relative to the base DN
     * @return full DN
     */
    private String buildDN(String relativeDN) {
        
        // Null is rejected; the caller passes the name of a search result marked relative to the
        // base DN.
        if (relativeDN == null) {
            IllegalArgumentException iae = new IllegalArgumentException("Relative DN is null."); //$NON-NLS-1$
            logger.throwing(CLASS_NAME, "buildDN", iae);
            throw iae;
        }

        String DN = this.baseDN;
        
        // For relative DN cn=a and base DN o=x the result is cn=a,o=x; an empty relative DN yields
        // the base DN alone.
        if (relativeDN.length() > 0) {
            DN = relativeDN + ',' + DN;
        }

        return DN;
        
    } // buildDN

    /**
     * @param dn - distinguished name
     * @return unescaped value of the first RDN
     */
    static String fetchName(String dn)
    {
        // Null or empty input is returned unchanged.
        if ( Utils.isEmpty(dn) ) {
            return dn;
        }

        int index = 0;
        // ch starts as a space so the first loop runs; it stops just past the first equals sign,
        // or at the end when there is none, which gives an empty result.
        char ch = SPACE_STR.charAt(0);
        
        while (ch != '=' && index < dn.length()) {
            ch = dn.charAt(index);
            index++;
        }

        StringBuilder resultedString= new StringBuilder();

        boolean delimiterFound = false;
        boolean escaped= false;

        // Example: for cn=Sales\, East,ou=g the escaped comma is kept and the unescaped one ends
        // the value, giving Sales, East.
        while (!delimiterFound && index < dn.length()) {
            ch = dn.charAt(index);

            // A backslash is dropped and marks the next character as escaped; a second backslash
            // in a row is kept as one literal backslash and clears the flag.
            if (ch == '\\') {
                if (escaped) {
                    resultedString.append(ch);
                }

                escaped = !escaped;
            }
            else if (ch == ',' && !escaped) {
                // Only an unescaped comma ends the first RDN value; the rest of the DN is never
                // read.
                delimiterFound = true;
            }
            else {
                resultedString.append(ch);
                escaped = false;
            }

            index++;
        }
        return resultedString.toString();
    } // fetchName

    /**
     * @return Base DN
     */
    final String getBaseDN() {
        return this.baseDN;
    }

    /**
     * @return if Case sensitivity flag is on than returns true, otherwise false
     */
    final boolean getCaseSensitivityFlag() {
        return this.caseSensitiveFlag;
    }

} // SearchEngine
