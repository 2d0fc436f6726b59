package com.ibm.lwi.security.rolemanagers.ldap;

import com.ibm.lwi.security.exceptions.BadConfigurationException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;

/**
 * Class resposible for generation of the filters required for LDAP roleManager(s).
 * <p>
 * Replacing %v in <code>userByNameFilter</code>, in <code>groupByNameFilter</code>, 
 * in <code>usersByGIDSearchFilter</code> and in <code>groupsByMemberAndGIDSearchFilter</code>
 * The %m in <code>groupsByMemberAndGIDSearchFilter</code> is replaced by the member name
 */
public class SearchFilterGenerator {
    public static final String   _sccs_id = "@(#)49 1.10 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/SearchFilterGenerator.java, lwi_security, 53lwi811, 1137A_53lwi811 9/20/11 03:58:59";

    private static Logger logger = Logger.getLogger(SearchFilterGenerator.class.getPackage().getName());
    private final static String CLASS_NAME = SearchFilterGenerator.class.getName();
    private final static Level FINER_LEVEL = Level.FINER;
    
    /**
     * This constant is used for replacing values in <code>userByNameFilter</code>,
     * in <code>groupByNameFilter</code>, in usersByGIDSearchFilter and in <code>groupsByMemberAndGIDSearchFilter</code>
     */
    private final static String FILTER_NAME_REPLACEMENT_STRING = "%v";
    /**
     * This constant is used for replacing values in <code>groupsByMemberAndGIDSearchFilter</code>
     */
    private final static String FILTER_MEMBER_REPLACEMENT_STRING = "%m";
    
    /**
     * Character used for parsing properties with multiple values 
     */
    public final static String PROPERTIES_PARSE_REGEX = ",";
    
    /**
     * Possible group memberAttribute values specified in properties file
     */
    private String [] memberStrs;
    /**
     * Name of the attribute in LDAP that represents the use name. In
     * general this will be uid for IBM Directory Server, LDAP, and
     * sAMAccountName for Active Directory. 
     */
    private String loginName;
    /**
     * Name of the attribute in LDAP that represents the group. In
     * general this will be gid for IBM Directory Server, LDAP, and
     * samAccountName for Active Directory. 
     */
    private String groupNameAttr;
    
    
    private String userByNameFilter;
    
    private String groupByNameFilter;
    
    /**
     * Filter used to specify user name to be checked for roles. It will return the name of groups
     * the user is member of. FILTER_NAME_REPLACEMENT_STRING is replaced by name.
     */
    private String groupSearchFilter;
    /**
     * Filter used to specify the kind of usr(s) to be returned from LDAP. 
     */
    private String usersSearchFilter;
    
    /**
     * FILTER_NAME_REPLACEMENT_STRING is replaced by the group ID.
     */
    private String usersByGIDSearchFilter;
    /**
     * FILTER_NAME_REPLACEMENT_STRING is replaced by group ID.
     * FILTER_MEMBER_REPLACEMENT_STRING is replaced by member name.
     */
    private String groupsByMemberAndGIDSearchFilter;
    


    
    /**
     * Indicates whether it is necessary to search by memberUID field (or alike).
     * By default <code>FALSE</code> 
     */
    private boolean useMemberUID_flag;
    /**
     * If both <code>com.ibm.lwi.rolemanager.ldap.names.userPrimaryGroupID</code> 
     * and <code>com.ibm.lwi.rolemanager.ldap.names.groupID</code> are specified this flag
     * is set. In this case listing which roles user belongs to an additional step of 
     * checking primary group is performed
     */
    private boolean checkPrimaryGroupFlag;
    
    /**
     * Indicates if the LDAPRoleManager uses a group search by members and GID filter.
     * It is {@code false} if the filter is not defined or empty.
     */
    private boolean useGroupByMember_flag;
    /**
     * Indicates if the LDAPRoleManager uses search for users by group ID filter.
     * It is {@code false} if the filter is not defined or empty.
     */
    private boolean useUsersByGID_flag;
    
    /**
     * Name of the user attribute that has a value of one of the <code>groupID</code>-s
     */
    private String userPrimaryGroupAttr;
    
    private String groupIdNumberAttr;
    
    private String [] groupAttributesForMembersSearch; 
    private String [] userAttributesForGroupSearch; 
    

    
	private Utils utils;
    
    /**
     * Creates the filter generator reading its configuration from the given <code>Utils</code>.
     * 
     * @param utils - object used for reading configuration parameters
     * @throws BadConfigurationException if required configuration is missing or invalid
     */
    SearchFilterGenerator(Utils utils) throws BadConfigurationException{
        if(logger.isLoggable(FINER_LEVEL)){
            logger.entering(CLASS_NAME, "constructor", utils);    
        }
        // A null Utils fails at once, before any property is read, since every value comes from
        // it.
        if(utils == null){
            IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(
                    "ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "utils", Utils.class.getName()));
            logger.throwing(CLASS_NAME, "constructor", iae);
            throw iae;
        }
        this.utils = utils;
        // All configuration is read here, once; no field is reassigned after construction.
        initProperties();
        if(logger.isLoggable(FINER_LEVEL)){
            logger.exiting(CLASS_NAME, "constructor");
        }
    }
    
    
    /**
     * Returns a String array with the name(s) of the member attribute(s) to look for
     * within the candidate group
     */
    String[] getMemberString() {      
    	// Never null or empty after construction, because initProperties fails unless
    	// memberAttribute yields at least one non-empty name.
    	return memberStrs;
    }
    
    /**
     * Returns filter string of filter used to specify user name to be checked for roles. It will return the name of members group
     * the user is member of
     */
    String getSearchForGroupsFilter(){
    	// Required, so never null or empty. It is returned exactly as configured, with nothing
    	// filled or escaped.
    	return groupSearchFilter;
    }
    
    /**
     * Returns filter string used to specify the kind of usr(s) to be returned from LDAP. 
     */
    String getSearchForUsersFilter(){
    	return usersSearchFilter;
    }
    
    /**
     * Returns the name of LDAP attribute to be used for user name retrival.
     * @return the name of LDAP attribute to be used for user name retrival.
     */
    String getLoginName(){
    	// Required, so never null or empty.
    	return loginName;
    }

    /**
     * Null when the groupName property is unset.
     */
    String getGroupNameAttr(){
    	return groupNameAttr;
    }
    
    /**
     * This method generates filter for searching user by name.
     * Replaces FILTER_NAME_REPLACEMENT_STRING with name.
     */
    String geFilterForUser(String username){
    	// Null means no user filter is configured, and callers must handle it. A null username is
    	// written as \00 rather than rejected.
    	if(Utils.isEmpty(userByNameFilter)) return null;
    	return fillFilter(userByNameFilter, FILTER_NAME_REPLACEMENT_STRING, username);
    }
    
    /**
     * This method generates filter for searching group by name.
     * Replaces FILTER_NAME_REPLACEMENT_STRING with the group name.
     */
    String getFilterForGroup(String groupname){
    	if(Utils.isEmpty(groupByNameFilter)) return null;
    	return fillFilter(groupByNameFilter, FILTER_NAME_REPLACEMENT_STRING, groupname);
    }
    
    /**
     * This method returns filter for searching the users by corresponding group ID.
     * This filter will be used with special search logic  
     */
    String getFilterForUsersByGID() {
        // Returned with %v still in place; null rather than empty when unset.
        if(Utils.isEmpty(usersByGIDSearchFilter)) return null;
        return usersByGIDSearchFilter;
    }
    
    /**
     * This method returns filter for searching the users by corresponding group ID. It replaces 
     * FILTER_NAME_REPLACEMENT_STRING from usersByGIDSearchFilter with provided groupID value.
     * 
     * @param primaryGroupID - group ID the filter is generated for.
     */
    String getFilterForUsersByGID(String primaryGroupID) {
        if(Utils.isEmpty(usersByGIDSearchFilter)) return null;
        return fillFilter(usersByGIDSearchFilter, FILTER_NAME_REPLACEMENT_STRING, primaryGroupID);
    }
    
    /**
     * This method returns a filter for searching static groups by specified 
     * group ID that have the calling member.
     * This filter will be used with special search logic. 
     */
    String getFilterForGroupsByMemberAndGID() {
        // Returned with both %v and %m still in place; null rather than empty when unset.
        if(Utils.isEmpty(groupsByMemberAndGIDSearchFilter)) return null;
        return groupsByMemberAndGIDSearchFilter;
    }
    
    /**
     * This method returns filter for searching specified group by the given 
     * GID that have the calling member.
     * It replaces 
     * FILTER_MEMBER_REPLACEMENT_STRING from groupsByMemberAndGIDSearchFilter with 
     * specified <code>member</code> and 
     * FILTER_NAME_REPLACEMENT_STRING from groupsByMemberAndGIDSearchFilter with provided <code>gid</code>
     * value.
     * 
     * @param member - member name the groups name are looked for. Matching groups 
     *         will have the user as a member of the group).
     * @param gid - group ID the filter is generated for.
     */
    String getFilterForGroupsByMemberAndGID(String member, String gid) {
        if(Utils.isEmpty(groupsByMemberAndGIDSearchFilter)) return null;
        String filter;
        // %v is filled first and %m second, and the second pass scans the text already filled with
        // the gid. Each value is escaped on its own. Example: (&(memberUid=%m)(gidNumber=%v)) with
        // member a*b and gid 100 gives (&(memberUid=a\2ab)(gidNumber=100)).
        filter = fillFilter(groupsByMemberAndGIDSearchFilter, FILTER_NAME_REPLACEMENT_STRING, gid);
        filter = fillFilter(filter, FILTER_MEMBER_REPLACEMENT_STRING, member);
         return filter;
    }
    
    private void initProperties() throws BadConfigurationException{
        // A missing or empty required value arrives as InvalidNameException from Utils and is
        // rewrapped as BadConfigurationException, with the original kept as cause.
        try{
            groupSearchFilter = utils.getRequiredPropertyValue("com.ibm.lwi.rolemanager.ldap.filters.usergroup");
            usersSearchFilter = utils.getRequiredPropertyValue("com.ibm.lwi.rolemanager.ldap.filters.users");
           
            // Comma separated and required. Empty fields, as in member,,uniqueMember, fail. Fields
            // are not trimmed, so "member, uniqueMember" keeps the leading space in the second
            // name.
            memberStrs = utils.getPropertyValues("com.ibm.lwi.rolemanager.ldap.names.memberAttribute", PROPERTIES_PARSE_REGEX);
            loginName = utils.getRequiredPropertyValue("com.ibm.lwi.rolemanager.ldap.names.loginName");
        }catch(InvalidNameException ine){
            BadConfigurationException bce = new BadConfigurationException(Msg.formatter.getString(
                    Msg.SEARCH_GENERATOR_INITIATION_FAILED), ine);
            logger.throwing(CLASS_NAME, "initProperties", bce); 
            throw bce;
        }
        
        // Optional; when null or empty it is left out of the group attribute list.
        groupNameAttr = utils.getProperty("com.ibm.lwi.rolemanager.ldap.names.groupName");
        
        /**
         * We read available properties.
         */
        userByNameFilter = utils.getProperty("com.ibm.lwi.rolemanager.ldap.filters.user");
        groupByNameFilter = utils.getProperty("com.ibm.lwi.rolemanager.ldap.filters.group");
        // These filters are optional; null or empty turns the related search off instead of
        // failing.
        usersByGIDSearchFilter = utils.getProperty("com.ibm.lwi.rolemanager.ldap.filters.usersByGroupId");
        groupsByMemberAndGIDSearchFilter = utils.getProperty("com.ibm.lwi.rolemanager.ldap.filters.groupsByMembers");
        
        /**
         * useGroupsByMembersFilter == true if filter is defined
         * useGroupsByMembersFilter == false if filter is undefined or its value is empty
         */
        useGroupByMember_flag = !Utils.isEmpty(groupsByMemberAndGIDSearchFilter);
                 
        // The property says whether member values are DNs, and the flag is its negation. An unset
        // property defaults to true, so UID search stays off. Example: isDN=false sets
        // useMemberUID_flag to true. Any value other than true or false, ignoring case and outer
        // spaces, fails construction.
        useMemberUID_flag = !utils.getBooleanProperty("com.ibm.lwi.rolemanager.ldap.names.memberAttribute.isDN", true,
        		"ALR1431E_SearchEngine_ERR_UNSUPPORTED_BOOLEAN_FLAG_PROPERTY");
        
        // Trimmed, so a blank value becomes empty and counts as unset in the flag below.
        userPrimaryGroupAttr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.names.userPrimaryGroupID");

        groupIdNumberAttr = utils.getTrimmedProperty("com.ibm.lwi.rolemanager.ldap.names.groupID");

        
        // Primary group checking needs both attributes; either one alone disables it without
        // error. This must be computed before the usersByGroupId check below, which depends on it.
        checkPrimaryGroupFlag = !Utils.isEmpty(userPrimaryGroupAttr) &&
                !Utils.isEmpty(groupIdNumberAttr);
        
        /**
         * useUsersByGID_flag == true if filter is defined and dependencies are ok
         * useUsersByGID_flag == false if filter is undefined or its value is empty
         */
        if(!Utils.isEmpty(usersByGIDSearchFilter)){
            // A usersByGroupId filter without both primary group attributes is rejected. This
            // throws an unchecked IllegalStateException, not BadConfigurationException, out of the
            // constructor.
            if(!checkPrimaryGroupFlag){
                IllegalStateException ise = new IllegalStateException(Msg.formatter.getString(
                        Msg.USERS_BY_PRM_GROUP_FILTER_CONF_ERR, 
                        "com.ibm.lwi.rolemanager.ldap.filters.usersByGroupId",
                        "com.ibm.lwi.rolemanager.ldap.names.userPrimaryGroupID",
                        "com.ibm.lwi.rolemanager.ldap.names.groupID"));
                logger.throwing(CLASS_NAME, "initProperties", ise);   
                throw ise; 
            }
            useUsersByGID_flag = true;
        }else{
            useUsersByGID_flag = false;
        }
        
        
        // Group search attributes are every member attribute, then the group name and the group ID
        // when set. Example: member,uniqueMember with groupName cn and groupID gidNumber gives
        // {member, uniqueMember, cn, gidNumber}.
        ArrayList<String> attributes = new ArrayList<String>();
        for(String member : memberStrs){
            attributes.add(member);
        }
        if(!Utils.isEmpty(groupNameAttr)){
            attributes.add(groupNameAttr);
        }
        if(!Utils.isEmpty(groupIdNumberAttr)){
            attributes.add(groupIdNumberAttr);
        }
        groupAttributesForMembersSearch = attributes.toArray(new String [attributes.size()]);
        // The same list is reused, and clearing it keeps the group attributes out of the user
        // array.
        attributes.clear();
        
        // User search attributes always start with the login name, followed by the primary group
        // attribute when set. Example: uid and gidNumber give {uid, gidNumber}.
        attributes.add(loginName);
        if(!Utils.isEmpty(userPrimaryGroupAttr)){
            attributes.add(userPrimaryGroupAttr);
        }
        userAttributesForGroupSearch = attributes.toArray(new String [attributes.size()]);
        
        
        // Flag states are written only when FINER logging is on.
        if(logger.isLoggable(FINER_LEVEL)){
            String status;
            status = checkPrimaryGroupFlag ? "enabled" : "disabled";
            logger.logp(FINER_LEVEL, CLASS_NAME, "initProperties", "checkPrimaryGroupFlag: " +status);
            status = useUsersByGID_flag ? "enabled" : "disabled";
            logger.logp(FINER_LEVEL, CLASS_NAME, "initProperties", "useUsersByGID_flag: " +status);
            status = useMemberUID_flag ? "enabled" : "disabled";
            logger.logp(FINER_LEVEL, CLASS_NAME, "initProperties", "useMemberUID_flag: " +status);
        }
    }
    
    /**
     * This method should be used to determine if the {@link SearchEngine} should search
     * for members as a DN or as UID-s.
     * 
     * @return {@code true} if the {@link SearchEngine} should search
     * for members as a UID or {@code false} if as a DN
     */
    final boolean useMemberUIDFlag() {
        return useMemberUID_flag;
    }
   
    /**
     * This method should be used to determine if the user's primary group
     * should be checked as well.
     * 
     * @return {@code true} if both the user primary group attribute and the
     * group ID attribute are configured
     */
    final boolean checkPrimaryGroupFlag() {
        return checkPrimaryGroupFlag;
    }
    
    /**
     * This method should be used to determine if the {@link SearchEngine} 
     * should search for groups by a member and a matching GIDs by members.
     * Default is {@code false} if there is no filter defined or its value is 
     * empty string.
     * 
     * @return {@code true} if the {@link SearchEngine} should use 
     * {@link SearchFilterGenerator#getFilterForGroupsByMemberAndGID(String, String)}, 
     * method and {@code false} otherwise. Default is {@code false}.
     */
    final boolean useGroupsByMembersFilter() {
        return useGroupByMember_flag;
    }
    
    /**
     * This method should be used to determine if users with matching GIDs
     * should be searched for.
     * It is {@code false} if the filter is undefined or its value is an empty string.
     * 
     * @return {@code true} if 
     * {@link SearchFilterGenerator#getFilterForUsersByGID(String)} method should be used and
     * {@code false} otherwise. Default is {@code false}.
     */
    final boolean useUsersByPrimaryGroupFilter() {
        return useUsersByGID_flag;
    }

    
    final String getUserPrimaryGroupAttr(){
        return userPrimaryGroupAttr;
    }

    final String getGroupIDNumberAttr(){
        return groupIdNumberAttr;
    }

    final String [] getUserAttributesForGroupSearch() {
        return userAttributesForGroupSearch;
    }
    
    final String [] getGroupAttributesForMembersSearch() {
        return groupAttributesForMembersSearch;
    }
    
    /**
     * This method fills the filter in the filter string by the provided <code>replacement</code>
     * value. 
     * 
     * @param filter - filter string to fill.
     * @param pattern - pattern to replace in the filter.
     * @param replacement - replacement for the pattern. It will be escaped
     *        according to LDAP specification.
     */
    private String fillFilter(String filter, String pattern, String replacement){
        StringBuilder buf = new StringBuilder();
        int lastIndex = 0;
        int patternLength = pattern.length();
        int curIndex = filter.indexOf(pattern);
        // The replacement is escaped once, before the loop, so the configured filter text itself
        // is never escaped.
        replacement = replaceSpecialLDAPCharacters(replacement);
        // Every occurrence is replaced, left to right, and the text between occurrences is copied
        // unchanged. Example: (|(cn=%v)(uid=%v)) with bob gives (|(cn=bob)(uid=bob)).
        while(curIndex >= 0 && lastIndex < filter.length()){
            buf.append(filter.substring(lastIndex, curIndex));
            buf.append(replacement);
            // Searching resumes after the pattern, so inserted replacement text is never rescanned
            // within this pass.
            lastIndex = curIndex + patternLength;
            curIndex = filter.indexOf(pattern, lastIndex);
        }
        // Copies the tail after the last occurrence, or the whole filter when the pattern does not
        // occur.
        if(lastIndex < filter.length()){
            buf.append(filter.substring(lastIndex));
        }
        return buf.toString();
    }
    
    private final static String UTF8_BACKSLASH = "\\5c";
    private final static String UTF8_SLASH = "\\2f";
    private final static String UTF8_STAR = "\\2a";
    private final static String UTF8_L_BRACKET = "\\28";
    private final static String UTF8_R_BRACKET = "\\29";
    
    private final static String UTF8_R_NULL = "\\00";
    /**
     * Replace special ASCII characters by their UTF-8 byte add literal
     * representation.
     * 
     * @param toFix
     *            is a string to search for the characters / * ( ) and \
     *            to avoid some injected attacks.
     * 
     * @return is a string with these characters converted to UTF-8 byte
     * add literal, or the escaped NUL value if <code>toFix</code> is null
     */
    private static String replaceSpecialLDAPCharacters(String toFix){
        // A null value becomes the escaped NUL sequence \00 rather than the text null or an
        // exception.
        if(toFix == null) return UTF8_R_NULL;
        StringBuilder buf = new StringBuilder();
        // Only / * ( ) and \ are rewritten, each as a backslash and two hex digits; every other
        // character, including %, passes through. Example: a(b)*c becomes a\28b\29\2ac.
        for(int i = 0; i < toFix.length(); i++){
            char orgn = toFix.charAt(i);
            switch(orgn){
            case '/':
                buf.append(UTF8_SLASH);
                break;
            case '*':
                buf.append(UTF8_STAR);
                break;     
            case '(':
                buf.append(UTF8_L_BRACKET);
                break;
            case ')':
                buf.append(UTF8_R_BRACKET);
                break;
            case '\\':
                buf.append(UTF8_BACKSLASH);
                break;
            default:
                buf.append(orgn);
            }   
        }
        return buf.toString();
    }
}
