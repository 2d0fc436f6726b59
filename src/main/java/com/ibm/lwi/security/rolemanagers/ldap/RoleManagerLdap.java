/*
 * Answers user and group queries against an LDAP directory and hands out change notifications. The
 * constructor builds a Utils for the alias, a SearchFilterGenerator and a SearchEngine on top of
 * them. It then reads configuration once into attribute-name fields and per-query attribute lists,
 * parsing the optional icon URL template along the way. Membership queries go either straight to
 * the SearchEngine or through a Graph walked one level deep or without limit. Info and
 * registered-name queries fetch one entry's attributes with getObjectAttributes and read string
 * values from them with getAttribute. A NotificationManager is created lazily on the first
 * listener registration and is shared by later calls.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;
import com.ibm.lwi.security.exceptions.OperationFailedException;
import com.ibm.lwi.security.impl.GroupInfoImpl;
import com.ibm.lwi.security.impl.UserInfoImpl;
import com.ibm.lwi.security.interfaces.IGroupInfo;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.interfaces.INotificationService;
import com.ibm.lwi.security.interfaces.IRoleManager;
import com.ibm.lwi.security.interfaces.IUserInfo;
import com.ibm.lwi.security.rolemanagers.ldap.notification.NotificationManager;

import java.awt.Image;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.swing.ImageIcon;

/**
 *
 * This class is a main component of <b>LDAP Role Manager</b>. 
 * Retrieves information about users and groups from 
 * LDAP server. Implements:
 * <li/>extract groups from LDAP tree
 * <li/>extract users from LDAP tree
 * <li/>obtain membership tree: group-group,group-user
 * <li/>provide additional attribute information about User or Group.
 * <li/>register listeners for notifications
 * 
 */

public class RoleManagerLdap implements IRoleManager, INotificationService
{
	public static final String _sccs_id = "@(#)46 1.3.2.11 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/RoleManagerLdap.java, lwi_security, 53lwi811 5/31/12 03:22:02";

	private static Logger logger = Logger.getLogger(RoleManagerLdap.class.getPackage().getName());
	private static String CLASS_NAME = RoleManagerLdap.class.getName();
	/**
	 * Every entering/exiting trace in this class is guarded by a check against this level, so
	 * parameter arrays and joined strings are built only while tracing is on.
	 */
	private static final Level FINER_LEVEL = Level.FINER;

	/**
	 * Delimiters of an attribute placeholder in the icon URL template, as in img?u=<id>. parseUrl
	 * rejects any other use of these characters.
	 */
	private static final char START_URL_PARAM = '<';
	private static final char END_URL_PARAM = '>';
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	/**
	 * Each of these holds an LDAP attribute name read from configuration. A null or empty value
	 * means the attribute is not configured, and getAttribute then returns null for it.
	 */
	private String userFullNameAttr;
	private String userE_MailAttribute;
	private String userDescriptionAttr;
	private String userIconAttr;
	private String usertelephoneAttr;
	private String userCellPhoneAttr;
	private String userPagerAttr;
	private String userUniqueID_Attr;
	private String userRegisteredNameAttr;

	private String groupDescriptionAttr;
	private String groupUniqueID_Attr;
	private String groupRegisteredNameAttr;

	/**
	 * The raw icon URL template and the switch that makes getUserInfo build icons from it instead
	 * of reading userIconAttr. Both are set in initProperties before parseUrl runs.
	 */
	private String iconURL_Expr;
	private boolean iconViaURL_Flag;
	
	/**
	 * Filled by parseUrl with the static text sections and the LDAP attribute names that follow
	 * them. Section i always precedes attribute i, and there is at most one extra trailing
	 * section. Example: img?u=<id>.png gives sections ["img?u=", ".png"] and one attribute taken
	 * from the property mapped for id.
	 */
	private String[] iconURL_SplittedExpr;
	private String[] iconURL_AttributeNames;
	
	/**
	 * Attribute lists requested from the directory by getUserInfo, getUserRegisteredName,
	 * getGroupInfo and getGroupRegisteredName. Each is built once in initProperties with
	 * unconfigured names dropped.
	 */
	private String[] userInfoAttributes;
	private String[] userRegNameAttributes;
	private String[] groupInfoAttributes;
	private String[] groupRegNameAttributes;

	/**
	 * Depths passed to Graph.fetch: -1 walks nested relations without limit, and 1 returns only
	 * direct relations.
	 */
	private static final int UNLIMITED_DEPTH = -1;
	private static final int ONE_LEVEL_DEPTH = 1;
	
	/**
	 * Enumeration of search types by role kinds.
	 */
	enum SEARCH_TYPE{
		/**
		 * Direction of a Graph walk. BOTTOM_UP starts from a user name in getGroupsByUser,
		 * TOP_DOWN_USERS starts from a group in getUsersByGroup, and TOP_DOWN_GROUPS starts from a
		 * group in getGroupsByGroup. toString gives the fixed names shown in the searchForType
		 * trace.
		 */
		BOTTOM_UP{ 
			@Override 
			public String toString() {
				return BOTTOM_UP_STR;
			}
		},
		TOP_DOWN_USERS{
			@Override
			public String toString() {
				return TOP_DOWN_USERS_STR;
			}
		},
		TOP_DOWN_GROUPS{
			@Override
			public String toString() {
				return TOP_DOWN_GROUPS_STR;
			}			
		};
		private static final String BOTTOM_UP_STR = "bottomUp"; //$NON-NLS-1$
		private static final String TOP_DOWN_USERS_STR = "topDownUsers";
		private static final String TOP_DOWN_GROUPS_STR = "topDownGroups";
		
	}
	/**
	 * Guards the lazy creation of the notification manager.
	 */
	
	Object lockObject = new Object();
	
	/**
	 * Created at most once, by addNotificationListener under lockObject. It is volatile so that a
	 * thread reading it outside the lock sees a fully constructed manager.
	 */
	private volatile NotificationManager notificationManager;
	/**
	 * All three helpers are built in the constructor and never replaced.
	 */
	private Utils utils;
	private SearchEngine searchEngine;
	private SearchFilterGenerator filterGenerator;
	
	/**
	 * Constructor of RoleManagerLdap using an empty alias.
	 * 
	 */
	public RoleManagerLdap() {
		// Delegates with an empty alias. Any BadConfigurationException from initProperties passes
		// through to the caller.
		this(EMPTY_STRING);
	}

	/**
	 * Constructor of RoleManagerLdap.
	 * 
	 * @param alias
	 *            alias name of connection.
	 * 
	 */
	public RoleManagerLdap(String alias) throws BadConfigurationException {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "constructor", alias); //$NON-NLS-1$
		}
		// Order matters: the filter generator is built on utils, the search engine needs both, and
		// initProperties reads properties from utils and the login and group-name attributes from
		// the filter generator.
		utils = new Utils(alias);
		filterGenerator = new SearchFilterGenerator(utils); 
		searchEngine = new SearchEngine(utils , filterGenerator);
		initProperties();
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "constructor"); //$NON-NLS-1$
		}
	}
	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getGroupsByGroup(java.lang.String)
	 */
	public String[] getGroupsByGroup(String groupName) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getGroupsByGroup", groupName); //$NON-NLS-1$
		}
		// Rejects a null or empty name, as judged by Utils.isEmpty, before any directory search.
		if(Utils.isEmpty(groupName)){
			IllegalArgumentException iae = 
				new IllegalArgumentException(
						Msg.formatter.getString("ALR1166E_RoleManagerLdap_EMPTY_GROUP_NAME"));
			logger.throwing(CLASS_NAME, "getGroupsByGroup", iae); //$NON-NLS-1$
			throw iae;
		}
		// Always asks for nesting, so the Graph is fetched with unlimited depth and groups inside
		// member groups are returned too.
		String[] groups = searchForType(groupName, 
				SEARCH_TYPE.TOP_DOWN_GROUPS, true);
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getGroupsByGroup",  //$NON-NLS-1$
					Utils.concateString(groups,", ")); //$NON-NLS-1$
		}
		return groups;

	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getGroups()
	 */
	public String[] getGroups() {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getGroups"); //$NON-NLS-1$
		}
		
		// The full group list comes straight from the search engine, with no graph walk.
		String[] groups = searchEngine.getGroupNames();
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getGroups",  //$NON-NLS-1$
					Utils.concateString(groups, ", ")); //$NON-NLS-1$
		}
		return groups;
	}

	/* (non-Javadoc)
	 * not implemented
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getGroups(java.lang.String)
	 */
	public String[] getGroups(String filter) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getGroups", filter); //$NON-NLS-1$
		}
		// Filtered listing is unsupported. Every call logs the exception and throws
		// UnsupportedOperationException.
		UnsupportedOperationException uoe =
			new UnsupportedOperationException("Not implemented method.");
		logger.throwing(CLASS_NAME, "getGroups", uoe); //$NON-NLS-1$
		throw uoe;
	}

	/* (non-Javadoc)
	 * Returns all groups that user belongs to, including nested ones.
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getGroupsByUser(java.lang.String)
	 */
	public String[] getGroupsByUser(String userName) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getGroupsByUser", userName); //$NON-NLS-1$
		}
		// Delegates with includeNested true, so nested group memberships are included.
		String[] containers = getGroupsByUser(userName,true);
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getGroupsByUser", containers); //$NON-NLS-1$
		}
		return containers;
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getGroupsByUser(java.lang.String, boolean)
	 */
	public String[] getGroupsByUser(String userName, boolean includeNested)
			throws OperationFailedException {
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = { "userName", userName, "includeNested", includeNested }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			logger.entering(CLASS_NAME, "getGroupsByUser", params); //$NON-NLS-1$
		}
		// Only null is rejected here; an empty name goes on to the search.
		if (userName == null){
			IllegalArgumentException iae = 
				new IllegalArgumentException(
						Msg.formatter.getString("ALR1167E_RoleManagerLdap_EMPTY_USER_NAME"));
			logger.throwing(CLASS_NAME, "getGroupsByUser", iae); //$NON-NLS-1$
			throw iae;
		}
		String[] containers = null;
		// A direct search is used only when nesting is not wanted and the filter generator
		// supports finding groups by their members. Otherwise the Graph is walked bottom-up, one
		// level deep when includeNested is false.
		if(includeNested || !filterGenerator.useGroupsByMembersFilter()){
			containers = searchForType(userName, SEARCH_TYPE.BOTTOM_UP,includeNested);
		}else{
			containers = searchEngine.getGroupsByUser(userName);
		}
		
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getGroupsByUser", Utils.concateString( //$NON-NLS-1$
					containers, ", ")); //$NON-NLS-1$
		}
		return containers;
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getUsers()
	 */
	public String[] getUsers() throws OperationFailedException {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getUsers"); //$NON-NLS-1$
		}
		// The full user list comes straight from the search engine.
		String [] users  = searchEngine.getUserNames();
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getUsers", 
					Utils.concateString(users, ", ")); //$NON-NLS-1$
		}
		return users;
	}

	/* (non-Javadoc)
	 * not implemented
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getUsers(java.lang.String)
	 */
	public String[] getUsers(String filter) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getUsers", filter); //$NON-NLS-1$
		}
		// Filtered listing is unsupported. Every call throws UnsupportedOperationException after
		// logging it.
		UnsupportedOperationException uoe =
			new UnsupportedOperationException("Not implemented method.");
		logger.throwing(CLASS_NAME, "getUsers", uoe); //$NON-NLS-1$
		throw uoe;
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getUsersByGroup
	 * (java.lang.String, boolean)
	 */
	public String[] getUsersByGroup(String groupName, boolean includeNested)
			throws OperationFailedException {
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = { "groupName:",groupName, "includeNested:",includeNested }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			logger.entering(CLASS_NAME, "getUsersByGroup", params); //$NON-NLS-1$
		}
		// Same null-or-empty check as getGroupsByGroup, using the group-name message.
		if(Utils.isEmpty(groupName)){
			IllegalArgumentException iae = 
				new IllegalArgumentException(
						Msg.formatter.getString("ALR1166E_RoleManagerLdap_EMPTY_GROUP_NAME"));
			logger.throwing(CLASS_NAME, "getUsersByGroup", iae); //$NON-NLS-1$
			throw iae;
		}
		String[] toReturn = null;
		
		// The primary-group search path is taken only for a non-nested request when the filter
		// generator enables it. Every other case walks the Graph top-down over users.
		if(includeNested || !filterGenerator.useUsersByPrimaryGroupFilter()){
			toReturn = searchForType(groupName, SEARCH_TYPE.TOP_DOWN_USERS,includeNested);
		}else{
			toReturn = searchEngine.getUsersByGroup(groupName);
		}
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getUsersByGroup", Utils.concateString( //$NON-NLS-1$
					toReturn, ", ")); //$NON-NLS-1$
		}
		return toReturn;
	}

	/*
	 * Search that is meant to find structural relations between roles.
	 * Relations found are collected in a graph, which is fetched either
	 * one level deep or with unlimited depth when nested roles are requested.
	 */
	private String[] searchForType(String roleName, SEARCH_TYPE type, boolean includeNested) {
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = { "roleName:", roleName, "type:", type, "includeNested:",  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					String.valueOf(includeNested) };
			logger.entering(CLASS_NAME, "searchForType", params); //$NON-NLS-1$
		}
		String[] result = null;

		// A new Graph is built per call, so no relation data carries over between queries.
		Graph graph = new Graph(roleName, type, searchEngine , filterGenerator);

		// Example: includeNested false gives depth 1, so only directly related roles come back;
		// true gives -1 for the full transitive walk.
		int depth = includeNested ? UNLIMITED_DEPTH : ONE_LEVEL_DEPTH;
		result = graph.fetch(depth);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "searchForType", Utils.concateString( //$NON-NLS-1$
					result, ", ")); //$NON-NLS-1$
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getUserInfo(java.lang.String)
	 */
	public IUserInfo getUserInfo(String username) 
		throws OperationFailedException {
		
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getUserInfo", username); //$NON-NLS-1$
		}
		

		
		// A null username throws IllegalArgumentException with the user-name message. An unknown
		// user makes this return null, which is passed on below.
		Attributes foundAttributes = getObjectAttributes(username,
				userInfoAttributes, SearchEngine.TYPE_USER, "ALR1167E_RoleManagerLdap_EMPTY_USER_NAME"); //$NON-NLS-1$
		
		if (foundAttributes == null) { // IUserInfo is not found
			logger.exiting(CLASS_NAME, "getUserInfo", null); //$NON-NLS-1$
			return null;
		}
		
		// Each lookup returns null when its attribute is not configured, is absent from the entry,
		// or does not hold a string.
		String fullName = getAttribute(userFullNameAttr, foundAttributes);
		
		String eMAil = getAttribute(userE_MailAttribute, foundAttributes);
		
		String description = getAttribute(userDescriptionAttr, foundAttributes);
		
		String telephone = getAttribute(usertelephoneAttr, foundAttributes);
		
		String cellPhone = getAttribute(userCellPhoneAttr, foundAttributes);
		
		String pager = getAttribute(userPagerAttr, foundAttributes);
		
		String uniqueId = getAttribute(userUniqueID_Attr, foundAttributes);

		//Getting icon.
		Image icon =null;
		// In URL mode the icon is fetched from an address built out of the parsed template and
		// this user's attribute values.
		if(iconViaURL_Flag){ //Getting icon via URL.
			
			StringBuffer url = new StringBuffer();
			
			// Interleaves the template: section i, then the value of attribute i. Example:
			// sections ["img?u=", ".png"] with attribute value jdoe give img?u=jdoe here and
			// img?u=jdoe.png after the trailing section.
			for(int i =0; i < iconURL_AttributeNames.length; i++){
				url.append(iconURL_SplittedExpr[i]);
				url.append(getAttribute(iconURL_AttributeNames[i], foundAttributes));
			}
			
			// parseUrl leaves one more section than attributes only when text follows the last
			// placeholder, and that text is appended here.
			if(iconURL_SplittedExpr.length > iconURL_AttributeNames.length){
				url.append(iconURL_SplittedExpr[iconURL_SplittedExpr.length-1]);
			}

			// Any failure, from a malformed URL to a read error, is logged as a warning and leaves
			// icon null, so the rest of the user info is still returned.
			try{
				URL urlObj = new URL(url.toString());			
				icon = ImageIO.read(urlObj);	
			} catch (Exception e) {
				logger.logp(Level.WARNING, CLASS_NAME, "getUserInfo",  //$NON-NLS-1$
						Msg.formatter.getString("ALR1178E_RoleManagerLdap_FAILED_TO_GET_ICON_ERR", url), e);
			}

			
		}else{
			//Icon is taken from the user icon attribute.
			byte[] iconBytes = null;
			// The icon attribute must hold binary data. A non-byte[] value is logged at INFO and
			// yields no icon, while a directory read error is rethrown as
			// OperationFailedException.
			if(!Utils.isEmpty(userIconAttr)){
				Attribute runAttribute = foundAttributes.get(userIconAttr);
				if (!Utils.isEmpty(runAttribute)) {
					try {
						iconBytes = (byte[]) runAttribute.get();
					} catch (NamingException ne) {
						OperationFailedException rte = 
							new OperationFailedException(ne);
						logger.throwing(CLASS_NAME, "getUserInfo", rte); //$NON-NLS-1$
						throw rte;
					}catch(ClassCastException cce){
						logger.logp(Level.INFO, CLASS_NAME, "getUserInfo", //$NON-NLS-1$
								Msg.formatter.getString("ALR1183I_RoleManagerLdap_ATTRIBUTE_CLASS_CAST_ERR", userIconAttr));
					}
				}
			}
			if(iconBytes != null){
				// ImageIcon decodes the raw bytes, and only its Image is kept on the result.
				icon = new ImageIcon(iconBytes).getImage();
			}
		}

		// The login-name attribute was put into userInfoAttributes by initProperties, so its value
		// is available here as a fallback.
		String realNameAttr = filterGenerator.getLoginName();
		String realName = getAttribute(realNameAttr, foundAttributes);
	
		String registeredName = getAttribute(userRegisteredNameAttr, foundAttributes);
		
		// Unlike getUserRegisteredName, which falls back to the caller's name, this falls back to
		// the login-name value read from the entry.
		if(Utils.isEmpty(registeredName)){
			registeredName = realName;
		}

		//Creating return wrapper object.
		UserInfoImpl toReturn = new UserInfoImpl();
		
		toReturn.setDescription(description);
		toReturn.setRegisteredName(registeredName);
		toReturn.setEmail(eMAil);
		toReturn.setFullName(fullName);
		toReturn.setPhoneNumber(telephone);
		toReturn.setMobilePhoneNumber(cellPhone);
		toReturn.setPagerNumber(pager);
		toReturn.setIcon(icon);
		toReturn.setUniqueIdentifier(uniqueId);
		// The scope is fixed to LDAP for every user this class returns.
		toReturn.setScope(IUserInfo.Scope.USER_SCOPE_LDAP);
		if(logger.isLoggable(FINER_LEVEL)){
			logger.exiting(CLASS_NAME, "getUserInfo", toReturn); //$NON-NLS-1$
		}
		return toReturn;
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#getGroupInfo(java.lang.String)
	 */
	public IGroupInfo getGroupInfo(String groupname)
			throws ConnectionFailedException {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getGroupInfo", groupname); //$NON-NLS-1$
		}
		// A null group name throws IllegalArgumentException with the group-name message. An
		// unknown group returns null.
		Attributes foundAttributes = getObjectAttributes(groupname,
				groupInfoAttributes, SearchEngine.TYPE_GROUP,"ALR1166E_RoleManagerLdap_EMPTY_GROUP_NAME"); //$NON-NLS-1$
		if (foundAttributes == null) { // group is not found
			logger.exiting(CLASS_NAME, "getGroupInfo", null); //$NON-NLS-1$
			return null;
		}
		String description = getAttribute(groupDescriptionAttr, foundAttributes);
		String guid = getAttribute(groupUniqueID_Attr, foundAttributes);
		GroupInfoImpl toReturn = new GroupInfoImpl();
		toReturn.setDescription(description);
		toReturn.setUniqueIdentifier(guid);
		
		// Falls back to the name the caller passed when no registered-name attribute is configured
		// or the entry has no value for it.
		String registeredName = getAttribute(groupRegisteredNameAttr, foundAttributes);
		if(Utils.isEmpty(registeredName)){
			registeredName = groupname;
		}
		toReturn.setRegisteredName(registeredName);
		
		// The scope is fixed to LDAP for every group this class returns.
		toReturn.setScope(IGroupInfo.Scope.GROUP_SCOPE_LDAP);
		if(logger.isLoggable(FINER_LEVEL)){
			logger.exiting(CLASS_NAME, "getGroupInfo", toReturn); //$NON-NLS-1$
		}
		return toReturn;
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.IRoleManager#isUserAdministrator(java.lang.String)
	 */
	public boolean isUserAdministrator(String username) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "isUserAdministrator", username); //$NON-NLS-1$
		}
		// Administrator checks are unsupported. Every call throws UnsupportedOperationException.
		UnsupportedOperationException uoe = 
			new UnsupportedOperationException("This method is not supported.");
		logger.throwing(CLASS_NAME, "isUserAdministrator", uoe); //$NON-NLS-1$
		throw uoe;
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.INotificationService#addNotificationListener(com.ibm.lwi.security.interfaces.INotificationListener)
	 */
	public void addNotificationListener(INotificationListener listener)
			throws IllegalStateException, IllegalArgumentException,
			ConnectionFailedException, BadConfigurationException {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "addNotificationListener", listener); //$NON-NLS-1$
		}

		// Double-checked creation. The unsynchronized test skips the lock once the manager exists.
		// The environment is read before the lock is taken.
		if (notificationManager == null) {
			Hashtable<String, String> env = searchEngine.getEnvironment();
			// The second null test inside the lock stops two threads that both saw null from
			// creating two managers.
			synchronized(lockObject){
//				by this time someone could get manager instantiated.
				if(notificationManager == null){ 
					notificationManager = new NotificationManager(env , searchEngine.getCaseSensitivityFlag() , utils);
				}
			}
		}
		// Every listener, the first included, is registered on the one shared manager.
		notificationManager.addNotificationListener(listener);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "addNotificationListener"); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.lwi.security.interfaces.INotificationService#removeNotificationListener(com.ibm.lwi.security.interfaces.INotificationListener)
	 */
	public void removeNotificationListener(INotificationListener listener)
		throws NotificationListenerNotFoundException {
		
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "removeNotificationListener", listener); //$NON-NLS-1$
		}

		// No manager exists until addNotificationListener has created it, so a removal before any
		// registration throws IllegalStateException.
		if (notificationManager == null) {
			IllegalStateException ise = 
				new IllegalStateException(
						Msg.formatter.getString("ALR1197E_RoleManagerLdap_FAILED_TO_INIT_NOTIFICATION_ERR"));
			logger.throwing(CLASS_NAME, "removeNotificationListener", ise); //$NON-NLS-1$
			throw ise;
			
		}
		notificationManager.removeNotificationListener(listener);

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "removeNotificationListener"); //$NON-NLS-1$
		}
	}

	
	/*
	 * Returns the registered name of a group, falling back to the given name.
	 */
	public String getGroupRegisteredName(String groupName) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getGroupRegisteredName", groupName); //$NON-NLS-1$
		}
		
		// Requests only the group-name and registered-name attributes. A null name throws
		// IllegalArgumentException, and an unknown group returns null.
		Attributes foundAttributes = getObjectAttributes(groupName,
				groupRegNameAttributes, SearchEngine.TYPE_GROUP,
				"ALR1166E_RoleManagerLdap_EMPTY_GROUP_NAME"); //$NON-NLS-1$
		
		if (foundAttributes == null) { // group is not found
			logger.exiting(CLASS_NAME, "getGroupRegisteredName", null); //$NON-NLS-1$
			return null;
		}

		
		String registeredName = getAttribute(groupRegisteredNameAttr, foundAttributes);
		// Example: with no registered-name attribute configured, getAttribute returns null and the
		// given groupName is returned unchanged.
		if(Utils.isEmpty(registeredName)){
			registeredName = groupName;
		}
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getGroupRegisteredName", registeredName); //$NON-NLS-1$
		}		
		return registeredName;
	}

	
	/*
	 * Returns the registered name of a user, falling back to the given name.
	 */
	public String getUserRegisteredName(String userName) {
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "getUserRegisteredName", userName); //$NON-NLS-1$
		}
		
		// Requests only the login-name and, if configured, registered-name attributes. A null name
		// throws IllegalArgumentException, and an unknown user returns null.
		Attributes foundAttributes = getObjectAttributes(userName,
				userRegNameAttributes, SearchEngine.TYPE_USER, "ALR1167E_RoleManagerLdap_EMPTY_USER_NAME"); //$NON-NLS-1$
		
		if (foundAttributes == null) { // IUserInfo is not found
			logger.exiting(CLASS_NAME, "getUserRegisteredName", null); //$NON-NLS-1$
			return null;
		}

		
		// Falls back to the caller's userName rather than the login-name value that getUserInfo
		// uses.
		String registeredName = getAttribute(userRegisteredNameAttr, foundAttributes);
		if(Utils.isEmpty(registeredName)){
			registeredName = userName;
		}

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getUserRegisteredName", registeredName); //$NON-NLS-1$
		}		
		return registeredName;
	}
	
	// /////////////////////////
	// NOT INTERFACE METHODS
	// /////////////////////////

	private void initProperties() 
		throws BadConfigurationException{
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "initProperties"); //$NON-NLS-1$
		}
		
		String[] tmpAttrs;
		ArrayList<String> requestedAttrsList;
		
		// URL mode is on only when the trimmed property passes Utils.isTrueString. Order matters
		// below: parseUrl must fill iconURL_AttributeNames before the user attribute list is
		// built, so that those attributes are requested too.
		iconViaURL_Flag = Utils.isTrueString(utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url.enable"));
		
		if(iconViaURL_Flag){ //if icon is to be received via URL.
			iconURL_Expr = utils.getProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url");
			// Turning URL mode on without a template is a configuration error whose message names
			// both properties.
			if(Utils.isEmpty(iconURL_Expr)){
				BadConfigurationException bce = 
					new BadConfigurationException(
							Msg.formatter.getString("ALR1174E_RoleManagerLdap_EMPTY_ICON_URL_ERR", 
									new String[] { "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url" ,  
										"com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url.enable"}));
				logger.throwing(CLASS_NAME, "initProperties", bce); //$NON-NLS-1$
				throw bce;
			}
			// Any parse or mapping failure, including the BadConfigurationException that parseUrl
			// throws itself, is wrapped in a new BadConfigurationException.
			try{
				parseUrl();
			}catch(Exception pe){
				BadConfigurationException bce = new BadConfigurationException(pe);
				logger.throwing(CLASS_NAME, "initProperties", bce); //$NON-NLS-1$
				throw bce;
				
			}
		}
		
		// Ten slots, one per user attribute. Slot 4 is the login-name attribute that getUserInfo
		// reads for its registered-name fallback.
		tmpAttrs = new String[10];
		// //////////////////////////////////////////////////
		// User Properties.
		userFullNameAttr = utils.getProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.fullName");
		tmpAttrs[0] = userFullNameAttr;
		
		userE_MailAttribute = utils.getProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.email");
		tmpAttrs[1] = userE_MailAttribute;
		
		userDescriptionAttr = utils.getProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.description");
		tmpAttrs[2] = userDescriptionAttr;
		
		userIconAttr = utils.getProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.icon");
		tmpAttrs[3] = userIconAttr;
	
		tmpAttrs[4] = filterGenerator.getLoginName();
		
		usertelephoneAttr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.telephone");
		tmpAttrs[5] = usertelephoneAttr;
		
		userCellPhoneAttr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.mobile");
		tmpAttrs[6] = userCellPhoneAttr;
		
		userPagerAttr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.pager");
		tmpAttrs[7] = userPagerAttr;
		
		userUniqueID_Attr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.uniqueID");
		tmpAttrs[8] = userUniqueID_Attr;
		
		userRegisteredNameAttr = 
			utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.user.registered.name");
		tmpAttrs[9] = userRegisteredNameAttr;
		
		//Filling an array that will run the actual search on directory.
		requestedAttrsList = new ArrayList<String>();
		// Drops unconfigured entries. Duplicates among these ten are kept, since only the icon
		// attributes below are checked with contains.
		for(String attr:tmpAttrs){
			if(!Utils.isEmpty(attr)){
				requestedAttrsList.add(attr);
			}
		}
		
		//Add icon URL attributes
		if(iconURL_AttributeNames != null){
			for(String attr: iconURL_AttributeNames){
				// An icon attribute already in the list, such as a reused login-name attribute, is
				// not added a second time.
				if(!Utils.isEmpty(attr) && !requestedAttrsList.contains(attr)){
					requestedAttrsList.add(attr);
				}
			}
		}
		// Copied to an array once and reused for every getUserInfo search.
		userInfoAttributes = requestedAttrsList.toArray(new String[requestedAttrsList.size()]);

		// //////////////////////////////////////////////////////////////////
		// Group Properties.
		String groupNameAttr = filterGenerator.getGroupNameAttr();
		
		// Group attribute names are read trimmed. The group-name attribute itself comes from the
		// filter generator.
		groupDescriptionAttr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.group.description");
		groupUniqueID_Attr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.group.uniqueID");
		
		groupRegisteredNameAttr = 
			utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.attributes.group.registered.name");

		//Filling an array that will run the actual search on directory.
		tmpAttrs = new String[] { 
				groupNameAttr, 
				groupDescriptionAttr, 
				groupUniqueID_Attr,
				groupRegisteredNameAttr
			};
		
		requestedAttrsList =  new ArrayList<String>();
		// Same filtering as for users: an unconfigured description, ID or registered-name
		// attribute is simply not requested.
		for(String attr:tmpAttrs){
			if(!Utils.isEmpty(attr)){
				requestedAttrsList.add(attr);
			}
		}
		groupInfoAttributes = requestedAttrsList.toArray(new String[requestedAttrsList.size()]);
		
		// //////////////////////////////////////////////////
		// Attributes for Registered Name functionality.
		//User Registered Name.
		requestedAttrsList =  new ArrayList<String>();
		
		//Adds for case when realName is registered name.
		requestedAttrsList.add(filterGenerator.getLoginName());
	
		//Adds registered name property if it is configured.
		if(!Utils.isEmpty(userRegisteredNameAttr)){
			// The login-name attribute is added unconditionally before this. The registered-name
			// attribute joins only when configured, so getUserRegisteredName can read either one.
			requestedAttrsList.add(userRegisteredNameAttr);				
		}
		
		
		userRegNameAttributes = requestedAttrsList.toArray(new String[requestedAttrsList.size()]);

		//Group registered name.
		requestedAttrsList =  new ArrayList<String>();
		
		// Both group entries are optional here, so the list may end up empty when neither is
		// configured.
		if(!Utils.isEmpty(filterGenerator.getGroupNameAttr())){
			requestedAttrsList.add(filterGenerator.getGroupNameAttr());
		}
		
		if(!Utils.isEmpty(groupRegisteredNameAttr)){
			requestedAttrsList.add(groupRegisteredNameAttr);
		}
		
		groupRegNameAttributes = requestedAttrsList.toArray(new String[requestedAttrsList.size()]);
		// //////////////////////////////////////////////////////////////////
		
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "initProperties"); //$NON-NLS-1$
		}
	}
	
	
	private Attributes getObjectAttributes(String name,String[] requestedAttributes, int roleType, String errorMessage ) {
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = { "name:", name, "requestedAttributes:", Utils.concateString( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					requestedAttributes, ", "), //$NON-NLS-1$
					"roleType:", roleType, "errorMessage:", errorMessage}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			logger.entering(CLASS_NAME, "getObjectAttributes", params); //$NON-NLS-1$
		}

		// Only null is rejected. errorMessage is a message key, which lets each caller pick the
		// user or group wording.
		if(name == null){
			IllegalArgumentException iae = 
				new IllegalArgumentException(
						Msg.formatter.getString(errorMessage)); 
			logger.throwing(CLASS_NAME, "getObjectAttributes", iae); //$NON-NLS-1$
			throw iae;
		}
		
		Attributes foundAttributes;
		// roleType is SearchEngine.TYPE_USER or SearchEngine.TYPE_GROUP, as passed by the callers
		// in this class.
		SearchResult result = searchEngine.findRoleObject(roleType, name,
				requestedAttributes);
	
		// An unknown name gives null, which every caller returns as its own not-found result.
		if (result == null) { // object is not found
			logger.exiting(CLASS_NAME, "getObjectAttributes", null); //$NON-NLS-1$
			return null;
		}
		
		foundAttributes = result.getAttributes();
		
		if(logger.isLoggable(FINER_LEVEL)){
			logger.exiting(CLASS_NAME, "getObjectAttributes", foundAttributes); //$NON-NLS-1$
		}
		return foundAttributes;
	}
	
	/**
	 * Method extracts string attribute with specified name from attributes.
	 * 
	 * @param attrName
	 *            attribute name;
	 * @param attributes
	 *            attributes containing attribute
	 * @return attribute value corresponding to attribute name. If specified
	 *         attribute is not contained within attributes or is not a string,
	 *         then null will be returned.
	 * @throws OperationFailedException
	 *             - if the attribute value cannot be read.
	 */
	private static String getAttribute(String attrName, Attributes attributes)
			{
		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = { "attrName", attrName, "attributes", attributes }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			logger.entering(CLASS_NAME, "getAttribute", params); //$NON-NLS-1$
		}

		String toReturn = null;
		// An unconfigured attribute name short-circuits to null without touching the attributes.
		if (!Utils.isEmpty(attrName)) {

			Attribute runAttribute = attributes.get(attrName);
			
			//if specified attribute is contained in search result.
			if (!Utils.isEmpty(runAttribute)) {
				try {
					// Only one value of a multi-valued attribute is read. A non-string value fails
					// the cast and is logged at INFO, giving null, while a NamingException becomes
					// an OperationFailedException.
					toReturn = (String) runAttribute.get();
				} catch (NamingException ne) {
					OperationFailedException ofe = 
						new OperationFailedException(ne);
					logger.throwing(CLASS_NAME, "getAttribute", ofe); //$NON-NLS-1$
					throw ofe;
				}catch(ClassCastException cce){
					logger.logp(Level.INFO, CLASS_NAME, "getAttribute",  //$NON-NLS-1$
							Msg.formatter.getString("ALR1183I_RoleManagerLdap_ATTRIBUTE_CLASS_CAST_ERR", attrName));
				}
			}
		}
		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "getAttribute", toReturn); //$NON-NLS-1$
		}
		return toReturn;
	}

	/**
	 * Parses icon URL Expression splitting it into static sections and its parameters.
	 * Syntax: http://203.0.113.10/servlet_dir/icon?userName=&lt;<i>attributeName</i>&gt;
	 * Each attribute name needs preliminary mapping via :
	 * com.ibm.lwi.rolemanager.ldap.attributes.user.icon.attr.<i>ATTRIBUTE_NAME</i>.
	 */
	private void parseUrl() throws ParseException{
		if(logger.isLoggable(FINER_LEVEL)){
			logger.entering(CLASS_NAME, "parseUrl");
		}
		//Temporary buffer to collect chars.
		StringBuilder buff = new StringBuilder();
		
		//Flag of finding a pointer to User Attribute
		boolean inParam = false;
		
		// exp collects static sections and params collects placeholder names. A section is added
		// at each opening delimiter, even an empty one, so exp[i] always precedes params[i].
		LinkedList<String> exp = new LinkedList<String>();
		LinkedList<String> params = new LinkedList<String>();
		
		
		//Main loop
		for(int i =0; i < iconURL_Expr.length(); i++){
			
			char runChar = iconURL_Expr.charAt(i);
			
			// Delimiters must alternate. '<' opens a name only outside one, and '>' closes it only
			// inside one; any other '<' or '>' is an unexpected-character error.
			if(runChar == START_URL_PARAM || runChar == END_URL_PARAM){
				
			//Just Before parameter named section;	
				if(runChar == START_URL_PARAM && !inParam){
					exp.add(buff.toString());
					buff.setLength(0);
					inParam = true;
					
			//We are passing parameter's name (completing its reading);
				}else if (runChar == END_URL_PARAM && inParam){
					// An empty name such as <> is rejected, since an attribute name must have at
					// least one character.
					if(buff.length() > 0){
						params.add(buff.toString());
						buff.setLength(0);
						inParam = false;
					}else{
						ParseException pe = 
							new ParseException(
									Msg.formatter.getString("ALR1176E_RoleManagerLdap_URL_PARSING_EMPTY_PARAMETER_ERR",
											new String[] { String.valueOf(i-1) , iconURL_Expr.substring(i+1) } ), i);
						logger.throwing(CLASS_NAME, "parseUrl", pe);
						throw pe;
					}
					
			//Not a place for Parameter named/Not parameter's Name ending.		
				}else{
					ParseException pe = 
						new ParseException(
								Msg.formatter.getString("ALR1175E_RoleManagerLdap_URL_PARSING_UNEXPECTED_CHARACTER_ERR",
										new String[] { String.valueOf(runChar) , String.valueOf(i-1) , iconURL_Expr.substring(i+1) } ), i);
					logger.throwing(CLASS_NAME, "parseUrl", pe);
					throw pe;
				}
			}else{
				//Collect charracter normally.
				buff.append(runChar);
			}
					
		}
		
		//If buffer has remains, or a parameter's name has not begun.
		if(buff.length() > 0 || inParam){
			
		//If we was reading parameter but string reference has came to an end without parameter's name completing. 
			if(inParam){
				// The template ended inside an open placeholder, for example img?u=<id.
				ParseException pe = 
					new ParseException(
							Msg.formatter.getString("ALR1175E_RoleManagerLdap_URL_PARSING_UNEXPECTED_CHARACTER_ERR",
									new String[] { String.valueOf(iconURL_Expr.substring(iconURL_Expr.length()-1)) , 
											String.valueOf(iconURL_Expr.length()-1) , "" } ), 
							iconURL_Expr.length()-1);
				logger.throwing(CLASS_NAME, "parseUrl", pe);
				throw pe;
			}else{
				// Trailing text after the last placeholder becomes the extra section that
				// getUserInfo appends at the end.
				exp.add(buff.toString());
			}
			
		}
		
		//Arrays that will hold all named parameters.
		iconURL_AttributeNames = new String[params.size()]; //Here will come attributes.
		// These entries still hold placeholder names. The loop below replaces each with its
		// configured LDAP attribute name.
		iconURL_AttributeNames = params.toArray(iconURL_AttributeNames);
		
		//Collection for static URL sections.
		iconURL_SplittedExpr = new String[exp.size()]; //This is where the expression is written.
		iconURL_SplittedExpr = exp.toArray(iconURL_SplittedExpr);
					
		
		//Mapping exact search parameters to their values.
		for(int i=0; i < iconURL_AttributeNames.length; i++){
			// Example: placeholder id is looked up under the key ending in icon.attr.id and
			// replaced by that property's value. A missing value throws BadConfigurationException.
			String key = "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.attr."+iconURL_AttributeNames[i];
			String val = utils.getProperty(key);
			if(Utils.isEmpty(val)){
				BadConfigurationException bce = 
					new BadConfigurationException(
							Msg.formatter.getString("ALR1177E_RoleManagerLdap_EMPTY_ATTRIBUTE_PROPERTY_ERR",
									key));
				logger.throwing(CLASS_NAME, "parseUrl", bce);
				throw bce;
			}else{
				iconURL_AttributeNames[i] = val;
			}
		}
		
		if(logger.isLoggable(FINER_LEVEL)){
			logger.exiting(CLASS_NAME, "parseUrl");
		}
	}
	
}
