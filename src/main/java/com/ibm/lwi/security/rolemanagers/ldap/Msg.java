/*
 * Holds the message keys that the LDAP role manager components look up, plus one shared Formatter
 * built from the package's resource bundle when the class is first initialized. Callers pass a key
 * constant to Msg.formatter.getString to get the text for an exception or log entry. For example,
 * RoleName uses INVALID_PARAMETER, INVALID_NAME_AS_PARAMETER and INVALID_DISTINGUISHED_NAME this
 * way. The keys are grouped by comments naming the component that raises them.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import com.ibm.lwi.security.utils.Formatter;

import java.util.ResourceBundle;

/**
 * The class consists of the keys of all messages that are produced by Role Manager components.
 */
public class Msg {
	public static final String _sccs_id = "@(#)44        1.10  src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/Msg.java, lwi_security, 53lwi811, 1224A_53lwi811 5/31/12 03:22:00";

	/**
	 * This is shared by every class that formats text from these keys. It is null only until the
	 * static block below finishes during class initialization, so any access through Msg sees the
	 * built Formatter.
	 */
	public static Formatter formatter = null;
	static {
		// getBundle resolves the bundle for the default locale. If no bundle is found, the
		// MissingResourceException escapes the static initializer. Class initialization then fails
		// with ExceptionInInitializerError, and later uses of Msg fail with NoClassDefFoundError.
		ResourceBundle rb = ResourceBundle.getBundle("com.ibm.lwi.security.rolemanagers.ldap.nls.RoleManagerLdap");
		// The Formatter is built once here and reused for every lookup, so the bundle is loaded
		// only once per class loader.
		formatter = new Formatter(rb);
	}
	
	/**
	 * Each string value is the lookup key in the resource bundle and must match the bundle entry
	 * character for character. Renaming the Java constant is harmless, but editing the value also
	 * requires changing the bundle.
	 */
	public static final String ILLEGAL_EMPTY_PARAMETER_ERR = "ALR1436E_ILLEGAL_EMPTY_PARAMETER_ERR";
	/**
	 * Fields that are static, final and initialized with a string literal are compile-time
	 * constants, and Java inlines them into the classes that use them. Changing a value therefore
	 * needs those callers to be recompiled too.
	 */
	public static final String ILLEGAL_NULL_PARAMETER_ERR = "ALR1437E_ILLEGAL_NULL_PARAMETER_ERR";
	
	//Utils messages
	public static final String INVALID_SYSTEM_PROPERTY_VALUE = "ALR1164E_Utils_INVALID_SYSTEM_PROPERTY_VALUE";
	/**
	 * The value is kept exactly as written, because the bundle lookup depends on the exact text of
	 * this key.
	 */
	public static final String CANNOT_PARCE_SYSTEM_PROPERTY = "ALR1165E_Utils_CANNOT_PARCE_SYSTEM_PROPERTY";
	public static final String INVALID_PROPERTY_VALUE_ERR = "ALR1163E_Utils_INVALID_PROPERTY_VALUE_ERR";

	//SearchEngine messages
	public static final String INITIATION_FAILED = "ALR1155E_SearchEngine_INITIATION_FAILED";
	public static final String INVALID_SEARCH_CONTROLS = "ALR1157E_SearchEngine_INVALID_SEARCH_CONTROLS";
	public static final String CONNECTION_TO_LDAP_DIRECTORY_FAILED = "ALR1156E_SearchEngine_CONNECTION_TO_LDAP_DIRECTORY_FAILED";
	public static final String FAILURE_DURING_DISCONNECTION = "ALR1181I_SearchEngine_FAILURE_DURING_DISCONNECTION";
	public static final String EXCEPTION_DURING_PROCESSING = "ALR1180I_SearchEngine_EXCEPTION_DURING_PROCESSING";
	public static final String ILLEGAL_ROLE_TYPE = "ALR1161E_SearchEngine_ILLEGAL_ROLE_TYPE";
	public static final String EMPTY_GROUP_NAME_ATTR_VAL = "ALR1169E_SearchEngine_EMPTY_GROUP_NAME_ATTR_VAL";
	public static final String NO_GROUP_NAME_ERR = "ALR1170E_SearchEngine_NO_GROUP_NAME_ERR";
	public static final String FAILED_TO_SEARCH_GROOPS_BY_MEMBER = "ALR1171E_SearchEngine_FAILED_TO_SEARCH_GROOPS_BY_MEMBER";
	public static final String FAILED_TO_GET_MEMBERS_FROM_GROUP = "ALR1438E_SearchEngine_FAILED_TO_GET_MEMBERS_FROM_GROUP";
	public static final String FAILED_TO_GET_LOGIN_NAME_ATTRIBUTE_VALS = "ALR1439E_SearchEngine_FAILED_TO_GET_LOGIN_NAME_ATTRIBUTE_VALS";
	public static final String EMPTY_LOGIN_NAME_ATTR_FOR_MEMBER = "ALR1440E_SearchEngine_EMPTY_LOGIN_NAME_ATTR_FOR_MEMBER";
	public static final String FAILURE_DURING_SEARCH_USERS_BY_PRIMARY_GID = "ALR1441E_SearchEngineFAILURE_DURING_SEARCH_USERS_BY_PRIMARY_GID";
	public static final String ERR_UNSUPPORTED_SSL_ENABLED_PROPERTY = "ALR1162E_Utils_ERR_UNSUPPORTED_SSL_ENABLED_PROPERTY";
	public static final String ERR_UNSUPPORTED_CASE_SENSETIVITY_FLAG_PROPERTY = "ALR1151E_SearchEngine_ERR_UNSUPPORTED_CASE_SENSETIVITY_FLAG_PROPERTY";
	public static final String WARNING_EMPTY_LOGIN_ATTRIBUTE = "ALR1172E_SearchEngine_WARNING_EMPTY_LOGIN_ATTRIBUTE";
	public static final String WARNING_UNEXPECTED_EXCEPTION_THROWN = "ALR1173E_SearchEngine_WARNING_UNEXPECTED_EXCEPTION_THROWN";
	public static final String ERR_UNSUPPORTED_BOOLEAN_FLAG_PROPERTY = "ALR1431E_SearchEngine_ERR_UNSUPPORTED_BOOLEAN_FLAG_PROPERTY";

	//SearchEngine.Role messages
	public static final String INVALID_DISTINGUISHED_NAME = "ALR1153E_SearchEngine.Role_INVALID_DISTINGUISHED_NAME";
	/**
	 * RoleName.parseDn throws an InvalidNameException with this text when the distinguished name
	 * it receives is empty.
	 */
	public static final String INVALID_NAME_AS_PARAMETER = "ALR1154E_SearchEngine.Role_INVALID_NAME_AS_PARAMETER";
	/**
	 * The RoleName constructor uses this text when the short name is empty, and getRoleNameByDN
	 * uses it when the DN is empty. Both throw IllegalArgumentException. A DN that is present but
	 * yields an empty name from SearchEngine.fetchName gets INVALID_DISTINGUISHED_NAME instead.
	 */
	public static final String INVALID_PARAMETER = "ALR1152E_SearchEngine.Role_INVALID_PARAMETER";

	//RoleManagerLdap messages
	public static final String EMPTY_GROUP_NAME = "ALR1166E_RoleManagerLdap_EMPTY_GROUP_NAME";
	public static final String EMPTY_USER_NAME = "ALR1167E_RoleManagerLdap_EMPTY_USER_NAME";
	public static final String ATTRIBUTE_CLASS_CAST_ERR = "ALR1183I_RoleManagerLdap_ATTRIBUTE_CLASS_CAST_ERR";
	public static final String EMPTY_ICON_URL_ERR = "ALR1174E_RoleManagerLdap_EMPTY_ICON_URL_ERR";
	public static final String URL_PARSING_UNEXPECTED_CHARACTER_ERR = "ALR1175E_RoleManagerLdap_URL_PARSING_UNEXPECTED_CHARACTER_ERR";
	public static final String URL_PARSING_EMPTY_PARAMETER_ERR = "ALR1176E_RoleManagerLdap_URL_PARSING_EMPTY_PARAMETER_ERR";
	public static final String EMPTY_ATTRIBUTE_PROPERTY_ERR = "ALR1177E_RoleManagerLdap_EMPTY_ATTRIBUTE_PROPERTY_ERR";
	public static final String FAILED_TO_GET_ICON_ERR = "ALR1178E_RoleManagerLdap_FAILED_TO_GET_ICON_ERR";
	public static final String FAILED_TO_INIT_NOTIFICATION_ERR = "ALR1197E_RoleManagerLdap_FAILED_TO_INIT_NOTIFICATION_ERR";

	//Graph.MethodKeeper messages
	public static final String EMPTY_LOGIN_ATTRIBUTE_WARNING = "ALR1182I_Graph.MethodKeeper_EMPTY_LOGIN_ATTRIBUTE_WARNING";

	//Graph messages
	public static final String DIRECTORY_SEARCH_FAILURE_ERR = "ALR1160E_Graph_DIRECTORY_SEARCH_FAILURE_ERR";
	public static final String ATTRIBUTE_IS_EMPTY_WARNING = "ALR1432I_Graph_ATTRIBUTE_IS_EMPTY_WARNING";
	public static final String FAILED_TO_RETRIEVE_GROUP_ID = "ALR1433I_Graph_FAILED_TO_RETRIEVE_GROUP_ID";
	//NotificationManager messages
	public static final String UNSUPPORTED_NOTIFICATION_TYPE_ERR = "ALR1159E_NotificationManager_UNSUPPORTED_NOTIFICATION_TYPE_ERR";
	public static final String NULL_NOTIFICATION_LISTENER_ERR = "ALR1179E_NotificationManager_NULL_NOTIFICATION_LISTENER_ERR";
	public static final String LISTENER_NOT_FOUND_ERR = "ALR1185E_NotificationManager_LISTENER_NOT_FOUND_ERR";

	//NotificationMethod messages
	public static final String ILLEGAL_NOTIFICATION_METHOD_ERR = "ALR1186E_NotificationMethod_ILLEGAL_NOTIFICATION_METHOD_ERR";

	//NotificationMonitor messages
	public static String REQUIRED_PROPERTY_IS_EMPTY_ERR = "ALR1187E_NotificationMonitor_REQUIRED_PROPERTY_IS_EMPTY_ERR";
	public static final String UNSUPPORTED_PERSISTENT_SEARCH_ERR = "ALR1190E_NotificationMonitor_UNSUPPORTED_PERSISTENT_SEARCH_ERR";
	public static final String SUBSCRIPTION_FAILED_ERR = "ALR1191E_NotificationMonitor_SUBSCRIPTION_FAILED_ERR";
	public static final String FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR = "ALR1192E_NotificationMonitor_FAILED_TO_FETCH_REQURED_ATTRIBUTE_ERR";
	public static final String EXCEPTION_DURING_NOTIFICATION_ERR = "ALR1193E_NotificationMonitor_EXCEPTION_DURING_NOTIFICATION_ERR";

	//NotificationMonitorAD messages
	public static final String NOTIFICATION_EVENT_RECEIVED = "ALR1184I_NotificationMonitorAD_NOTIFICATION_EVENT_RECEIVED";
	public static final String FAILED_TO_PARSE_USER_FILTER_ERR = "ALR1188E_NotificationMonitorAD_FAILED_TO_PARSE_USER_FILTER_ERR";
	public static final String FAILED_TO_PARSE_GROUP_FILTER_ERR = "ALR1189E_NotificationMonitorAD_FAILED_TO_PARSE_GROUP_FILTER_ERR";
	/**
	 * This field is not final, so it is not a compile-time constant. Callers read its current
	 * value at run time, and code anywhere could assign it.
	 */
	public static String ILLEGAL_TYPE_DETECTION_METHOD_ERR = "ALR1196E_NotificationMonitorAD_ILLEGAL_TYPE_DETECTION_METHOD_ERR";
	/**
	 * Like the field above, this one is static but not final, so its value is read when it is used
	 * rather than inlined into callers.
	 */
	public static String NULL_RESULT_FROM_SERVER_ERR = "ALR1199E_NotificationMonitorAD_NULL_RESULT_FROM_SERVER_ERR";

	//NotificationMonitorTivoli messages
	public static final String FAILED_TO_BIND_TO_BASE_DN_ERR = "ALR1194E_NotificationMonitorTivoli_FAILED_TO_BIND_TO_BASE_DN_ERR";
	public static final String EXCEPTION_DURING_LISTENERS_INIT_ERR = "ALR1195E_NotificationMonitorTivoli_EXCEPTION_DURING_LISTENERS_INIT_ERR";
	public static final String EXCEPTION_DURING_STOPPING_NOTIFICATION_ERR = "ALR1198E_NotificationMonitorTivoli_EXCEPTION_DURING_STOPPING_NOTIFICATION_ERR";

	//NotificationListener messages
	public static final String EXCEPTION_WHILE_LISTENING_ERR = "ALR1158E_NotificationListener_EXEPTION_WHILE_LISTENING_ERR";
	
	//NotificationHandlerTask messages
	public static final String FAILED_TO_PASS_EVENT_TO_LISTENER_ERR = "ALR1430E_NotificationHandlerTask_FAILED_TO_PASS_EVENT_TO_LISTENER_ERR";

	//FilteredListener messages
	public static final String NULL_PERSISTENT_SEARCH_RESULT_ERR = "ALR1434E_FilteredListener_NULL_PERSISTENT_SEARCH_RESULT_ERR";

	//ConnectionPool messages
	public static final String UNSUPPORTED_CONNECTION_POOL_FLAG_VALUE_ERR = "ALR1442E_ConnectionPool_UNSUPPORTED_CONNECTION_POOL_FLAG_VALUE_ERR";
	
	//ConnectionTimeout messages
	public static final String VALUE_PARSING_FAILED = "ALR1443E_ConnectionTimeout_VALUE_PARSING_FAILED";
	
	//SearchFiltersGenerator messages
	public static String SEARCH_GENERATOR_INITIATION_FAILED = "ALR1150E_SearchFiltersGenerator_SEARCH_GENERATOR_INITIATION_FAILED";
	/**
	 * This one is also not final, which makes it an assignable static field rather than a
	 * constant. Any assignment would change the key seen by every later caller.
	 */
	public static String USERS_BY_PRM_GROUP_FILTER_CONF_ERR = "ALR1168E_SearchFiltersGenerator_USERS_BY_PRM_GROUP_FILTER_CONF_ERR";
}
