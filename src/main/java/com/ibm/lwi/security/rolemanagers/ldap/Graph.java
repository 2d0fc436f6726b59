package com.ibm.lwi.security.rolemanagers.ldap;

import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.OperationFailedException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.SearchResult;

/**
 * 
 * Highest level class responsible for linking all together and manage the
 * fetching of the data.
 * 
 */
class Graph {

	// trace constants
	// Localized Logger
	private static final Logger logger = Logger.getLogger(Graph.class.getPackage().getName());
	private static final String CLASS_NAME = Graph.class.getName();

	private static final Level FINEST_LEVEL = Level.FINEST;
	private static final Level FINER_LEVEL = Level.FINER;
	private static final Level WARNING_LEVEL = Level.WARNING;

	/**
	 * Set the edges according the Login (User) to Vertex (Group) relation and how 
	 * we search for the Root user information:
	 * Basic search on the "Root" Group (Bottom Up).
	 * Basic search on all the user elements (Top Down by Users).
	 * Basic search on all the Groups elements (Top Down by Groups).
	 * 
	 */
	private class MethodKeeper {

		private final String CLASS_NAME = MethodKeeper.class.getName();

		// naming used while generating the method using reflection 
		public static final String USER_PROCEEDING_STR = "userProceedingMethod_";
		public static final String SET_EDGE_STR = "setEdge_";
		public static final String CHECK_VERTEX_STR = "checkVertex_";
		
		// constant Boolean true & false
		private Boolean trueBoolean = Boolean.TRUE;
		private Boolean falseBoolean = Boolean.FALSE;

		
		MethodKeeper(){
			
		}

		
		/**
		 * Append the search base DN to the given relative DN, lower-cased
		 * unless the search is case sensitive.
		 * @param givenDN a relative DN
		 * @return the DN with the search base DN appended
		 */
		private String convertToValidDN(String givenDN){

			if (logger.isLoggable(FINER_LEVEL)) {
				logger.entering(CLASS_NAME, "convertToValidDN", givenDN);
			}

			// A name with special characters can come back as a quoted composite name. Parsing
			// strips the quotes and the first component is used. If parsing fails, a warning is
			// logged and the quoted text is used unchanged.
			if((givenDN != null) && (givenDN.endsWith("\""))){
				// unwrap a DN returned as a quoted composite name
				CompositeName compDN;
				try {
					compDN = new CompositeName(givenDN);
					if(!compDN.isEmpty()){
						givenDN = compDN.get(0);

						if (logger.isLoggable(FINER_LEVEL)) {
							logger.logp(FINER_LEVEL, CLASS_NAME, "convertToValidDN", "CompositeName: " + givenDN);
						}
					}
				} catch (InvalidNameException ine) {
					logger.logp(WARNING_LEVEL, CLASS_NAME, "convertToValidDN", "givenDN: " + givenDN);
				}
			}

			String res = givenDN + suffixDN;           
			// The base DN is lower-cased along with the rest, matching how the constructor builds
			// group DN keys.
			res = (caseSensitive) ? res : res.toLowerCase();

			if (logger.isLoggable(FINER_LEVEL)) {
				logger.exiting(CLASS_NAME, "convertToValidDN", res);
			}

			return res;
		}

		/**
		 * For the Bottom Up search find the Root Vertex.
		 * @param rootName Root user name.
		 */
		 public void userProceedingMethod_bottomUp(String rootName){

			if (logger.isLoggable(FINER_LEVEL)) {
				logger.entering(CLASS_NAME, "userProceedingMethod_bottomUp", rootName);
			}

			// compareRoot may already have matched a group whose name equals rootName. In that
			// case no user search is made and that group stays the root.
			if(root != null){
				logger.exiting(CLASS_NAME, "userProceedingMethod_bottomUp", null);
				return;

			}

			// find the Root user object.
			String[] requestedParams = null;

			if (filterGenerator.checkPrimaryGroupFlag()) {
				requestedParams = new String[]{filterGenerator.getLoginName(), filterGenerator.getUserPrimaryGroupAttr() };
			}
			else {
				requestedParams = new String[]{filterGenerator.getLoginName() };
			}
			SearchResult rootRes = searchEngine.findRoleObject(SearchEngine.TYPE_USER,
					rootName, requestedParams);

			if (rootRes != null){
				checkContainAddRoot(rootName, rootRes);
			}
			else{
				if (logger.isLoggable(FINER_LEVEL)) {
					logger.logp(FINER_LEVEL, CLASS_NAME, "userProceedingMethod_bottomUp", "Root not found for: " + rootName);
				}
			}

			if (logger.isLoggable(FINER_LEVEL)) {
				logger.exiting(CLASS_NAME, "userProceedingMethod_bottomUp");
			}

		}

		/**
		 * Search for all the user objects in the sub tree as define in
		 *  the base search DN and user's objectclasses. 
		 * @param rootName (not in use) The Root user name.
		 * @throws InvalidSearchControlsException 
		 */
		public void userProceedingMethod_topDownUsers(String rootName) throws InvalidSearchControlsException {

			if (logger.isLoggable(FINER_LEVEL)) {
				logger.entering(CLASS_NAME, "userProceedingMethod_topDownUsers", rootName);
			}
				
			NamingEnumeration<SearchResult> users = searchEngine.searchForRoles(SearchEngine.TYPE_USER);
			try {
				while (users.hasMoreElements()) {
					SearchResult runUser = users.next();
					
					runUser.setRelative(true);
					
					String userDN = convertToValidDN(runUser.getName());

					Attributes userAttributes = runUser.getAttributes();

					Attribute uniqueName = userAttributes.get(filterGenerator.getLoginName());

					// Users without a login value are skipped, so they can never be linked to a
					// group.
					if(Utils.isEmpty(uniqueName)){

						continue;
					}

					NamingEnumeration<?> values = uniqueName.getAll();
					// Only the first login value becomes the vertex name and key.
					String uid = (String) values.next();
					
					RoleName vertexRoleNameObj = new RoleName(uid);
					Vertex tempVertex = new Vertex(vertexRoleNameObj);
					
					if(filterGenerator.useMemberUIDFlag()){
						
						uid = (caseSensitive) ? uid :  uid.toLowerCase();
						vertexContainer.put(uid, tempVertex);
					}
					else {
						vertexContainer.put(userDN, tempVertex);
					}


					// Primary-group links here go from group to user, matching the top-down
					// direction. A gid that matches no indexed group adds no link.
					if (filterGenerator.checkPrimaryGroupFlag()) {
						Attribute userPrimaryGroupAttr = userAttributes.get(filterGenerator.getUserPrimaryGroupAttr());

						if (!Utils.isEmpty(userPrimaryGroupAttr)) {
							
							if(userPrimaryGroupAttr.size() > 1){
								
								NamingEnumeration<?> ne = userPrimaryGroupAttr.getAll();
								
								while (ne.hasMoreElements()) {

									String gid = (String) ne.nextElement();
									if(!Utils.isEmpty(gid)){

										Vertex group = gidVertexContainer.get(gid);
										if(group != null){
											group.addNeighbor(tempVertex);									
										}
									}

								}
								
							}
							else{
								
								String gid = (String) userPrimaryGroupAttr.get();
								if(!Utils.isEmpty(gid)){
									Vertex group = gidVertexContainer.get(gid);
									if(group != null){
										group.addNeighbor(tempVertex);
									}
								}
							}
						}
					}
				}
			}catch (NamingException ne) {
				OperationFailedException ofe = new OperationFailedException(ne);
				logger.throwing(CLASS_NAME, "userProceedingMethod_topDownUsers", ofe);
				throw ofe;
			}
			if (logger.isLoggable(FINER_LEVEL)) {
				logger.exiting(CLASS_NAME, "userProceedingMethod_topDownUsers");
			}
		}

		/**
		 * UnSupported as of now.
		 * @param rootName
		 */
		public void userProceedingMethod_topDownGroups(String rootName) {
			//UnSupported

		}

		/**
		 * Bottom-up edges point from the member to its group, so a walk from a root user climbs to
		 * the groups that contain it. The top-down variants point from group to member.
		 */
		public void setEdge_bottomUp(Vertex group, Vertex member){ 
			member.addNeighbor(group);
		}

		public void setEdge_topDownUsers(Vertex group, Vertex member){ 
			group.addNeighbor(member);
		}

		public void setEdge_topDownGroups(Vertex group, Vertex member){ 
			group.addNeighbor(member);
		}

		/**
		 * General check of vertex type. 
		 * @param toCheck
		 * @param foundObjects
		 * @return true if the vertex didn't proceeded yet.
		 */
		private Boolean checkVertexForType(Vertex toCheck, Hashtable<String, Vertex> foundObjects){
			// Every vertex reached for the first time is both collected and expanded. Vertices
			// with equal role names share one key in foundObjects, so only one of them is
			// reported.
			if (toCheck.proceeded) {
				return falseBoolean;
			}

			// check the vertex.
			toCheck.proceeded = true;
			foundObjects.put(toCheck.getRoleName(), toCheck);
			return trueBoolean;       
		}

		public Boolean checkVertex_bottomUp(Vertex toCheck, Hashtable<String, Vertex> foundObjects) {
			//bottom-up
			return checkVertexForType(toCheck, foundObjects);
		}

		public Boolean checkVertex_topDownGroups(Vertex toCheck, Hashtable<String, Vertex> foundObjects) {
			//top-down-Groups
			return checkVertexForType(toCheck, foundObjects);
		}

		/**
		 * In the top-down-by-users walk, users are collected but never expanded, and groups are
		 * expanded but never collected, so the result holds only users.
		 */
		public Boolean checkVertex_topDownUsers(Vertex toCheck, Hashtable<String, Vertex> foundObjects) {
			//top-down-Users

			if (toCheck.proceeded) {
				return falseBoolean;
			}

			// check the vertex.
			toCheck.proceeded = true;

			// User is not going to have any children
			if(toCheck.type == SearchEngine.TYPE_USER){
				foundObjects.put(toCheck.getRoleName(), toCheck);
				return falseBoolean;
			}
			else {
				// a group - should be checked for inside values.
				return trueBoolean;
			}
		}

		/**
		 * check if the root name is contain in the given searchResult element and create 
		 * the root vertex if so.
		 * @param rootName Name of the root vertex
		 * @param searchResult the result should hold the root vertex
		 * @return true if root vertex created
		 */
		private boolean checkContainAddRoot(String rootName, SearchResult searchResult) {

			//check if the rootName is any of the login attribute values.

			Attributes userAttributes = searchResult.getAttributes();

			Attribute uniqueName = userAttributes.get(filterGenerator.getLoginName());

			// The entry name is added to the warning only when FINER logging is enabled.
			if(Utils.isEmpty(uniqueName)){
				String nameString = "";
				if (logger.isLoggable(FINER_LEVEL)) {
					nameString = searchResult.getName() + " : ";
				}
				logger.logp(WARNING_LEVEL, CLASS_NAME, "checkContainAddRoot", nameString + 
											Msg.formatter.getString("ALR1182I_Graph.MethodKeeper_EMPTY_LOGIN_ATTRIBUTE_WARNING"));			
				return false;
			}
			
			boolean found = false;

			if(caseSensitive){
				found = uniqueName.contains(rootName);
				
			}
			else{
				try {
					if(uniqueName.size() > 1){
										
						NamingEnumeration<?> ne = uniqueName.getAll();
						while (ne.hasMoreElements()) {
							
							String logName = (String) ne.nextElement();
							
							if (rootName.equalsIgnoreCase(logName)) {

								if (logger.isLoggable(FINEST_LEVEL)) {
									logger.logp(FINEST_LEVEL, CLASS_NAME, "checkContainAddRoot", "Root name found : " + rootName);
								}
								found = true;
							}
						}
					}
					else{
						String logName = (String) uniqueName.get();
						if (rootName.equalsIgnoreCase(logName)) {

							if (logger.isLoggable(FINEST_LEVEL)) {
								logger.logp(FINEST_LEVEL, CLASS_NAME, "checkContainAddRoot", "Root name found : " + rootName);
							}
							found = true;						
						}
					}
				} catch (NamingException ne) {
					OperationFailedException ofe = new OperationFailedException(ne);
					logger.throwing(CLASS_NAME, "checkContainAddRoot", ofe);
					throw ofe;
				}
				
			}
			
			if(!found){
				return false;
			}
			
			searchResult.setRelative(true);

			String userDN = convertToValidDN(searchResult.getName());

			if (logger.isLoggable(FINEST_LEVEL)) {
				logger.logp(FINEST_LEVEL, CLASS_NAME, "checkContainAddRoot", "rootDN = " + userDN);
			}

			// The root vertex is named by rootName as given, not by the value stored in the
			// directory.
			RoleName vertexRoleNameObj = new RoleName(rootName);

			Vertex tempVertex = new Vertex(vertexRoleNameObj);
			
			if(filterGenerator.useMemberUIDFlag()){
				
				rootName = (caseSensitive) ? rootName :  rootName.toLowerCase();
				vertexContainer.put(rootName, tempVertex);
			}
			else {
				vertexContainer.put(userDN, tempVertex);
			}
			
			// For the root, the primary-group link goes from user to group, matching the bottom-up
			// direction.
			if (filterGenerator.checkPrimaryGroupFlag()) {
				Attribute userPrimaryGroupAttr = userAttributes.get(filterGenerator.getUserPrimaryGroupAttr());
				
				try{				
					if (!Utils.isEmpty(userPrimaryGroupAttr)) {

						if(userPrimaryGroupAttr.size() > 1){

							NamingEnumeration<?> ne = userPrimaryGroupAttr.getAll();

							while (ne.hasMoreElements()) {

								String gid = (String) ne.nextElement();
								if(!Utils.isEmpty(gid)){

									Vertex group = gidVertexContainer.get(gid);
									if(group != null){
										tempVertex.addNeighbor(group);									
									}
								}
							}

						}
						else{

							String gid = (String) userPrimaryGroupAttr.get();
							if(!Utils.isEmpty(gid)){
								Vertex group = gidVertexContainer.get(gid);
								if(group != null){
									tempVertex.addNeighbor(group);
								}
							}
						}
					}
				} catch (NamingException ne) {
					OperationFailedException ofe = new OperationFailedException(ne);
					logger.throwing(CLASS_NAME, "checkContainAddRoot", ofe);
					throw ofe;
				}
			}
			// root is set only after every step above has passed. A NamingException earlier leaves
			// it null.
			root = tempVertex;
			return true;
		}

		
	}
	
	/**
	 * Simple Edge in the graph class. The edge is a directed pointer between Vertex level.
	 */
	private static class Edge{
		public Vertex neighborVertex;
		public Edge next;
		
		public Edge(Vertex edgeTo) {
			neighborVertex = edgeTo;
		}			
	}

	/**
	 * Simple Vertex in the Graph class. each level in the defined graph 
	 */
	private class Vertex{
		
		private NamingEnumeration<?>[] members; // in use only with groups.
		
		private Edge firstNeighbor;
		private Edge lastNeighbor;
		private int type; // SearchEngine.TYPE_USER or TYPE_GROUP
		
		private RoleName roleName;

		boolean proceeded;

		Vertex(RoleName vertexName, NamingEnumeration<?>[] membersEnum, int vertexType){

			members = membersEnum;
			proceeded = false;
			roleName = vertexName;
			type = vertexType;
		}

		/**
		 * A user vertex has no member enumerations.
		 */
		Vertex(RoleName vertexName){
			proceeded = false;
			roleName = vertexName;
			type = SearchEngine.TYPE_USER;
		}

		String getRoleName(){
			// The case-normalized name is the key in foundObjects. getRealName keeps the stored
			// form for output.
			return (caseSensitive) ? roleName.getName() :  roleName.getName().toLowerCase();
		}

		String getRealName(){
			return roleName.getName();
		}
		
		Edge getEdgesLinkedList(){
			return firstNeighbor;
		}

		void addNeighbor(Vertex neighbor){
			// Appends at the tail in constant time through lastNeighbor, so edges keep insertion
			// order. A member listed twice gets two edges, and the proceeded flag ignores the
			// second.
			if(firstNeighbor == null){
				firstNeighbor = new Edge(neighbor);
				lastNeighbor  = firstNeighbor;
			}
			else{
				lastNeighbor.next    = new Edge(neighbor);
				lastNeighbor = lastNeighbor.next;
			}
		}

		NamingEnumeration<?>[] getMembers(){
			return members;
		}
	}
	
// ***************************************************************************
	//	Graph class members
//	***************************************************************************
	/**
	 * Contains all the Vertexes data in the graph.
	 */
	private Hashtable<String, Vertex> vertexContainer;
	private Hashtable<String, Vertex> gidVertexContainer;
	private ArrayList<Vertex> groupVertixesList;
	private Vertex root;
	private Method userProceedingMethod;
	private Method setEdgeMethod;
	private Method checkVertexMethod;

	/**
	 * Reusable buffers for method invocation arguments.
	 */
	private Object[] oneCellArray;
	private Object[] twoCellArray;

	MethodKeeper methodKeeper;

	/**
	 * true if case sensitive search.
	 * false otherwise.
	 */
	private final boolean caseSensitive;

	private final String suffixDN;

	// in use while fetching new users from the server.
	private SearchEngine searchEngine;
	private SearchFilterGenerator filterGenerator;

	/**
	 * Constructor.
	 * @param rootName
	 * @param type
	 * @param searchEngine 
	 * @param filterGenerator 
	 */
	Graph(String rootName, RoleManagerLdap.SEARCH_TYPE type, SearchEngine searchEngine, SearchFilterGenerator filterGenerator){

		if (logger.isLoggable(FINER_LEVEL)) {
			Object[] params = { "rootName: ", rootName, " type: ", type, " searchEngine: ", searchEngine,	" filterGenerator: ", filterGenerator };
			logger.entering(CLASS_NAME, "constructor", params);
		}

		// check input
		if (Utils.isEmpty(rootName)) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString("ALR1436E_ILLEGAL_EMPTY_PARAMETER_ERR", "rootName", String.class.getName()));
			logger.throwing(CLASS_NAME, "constructor", iae);
			throw iae;
		}

		if (type == null) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString("ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "type", RoleManagerLdap.SEARCH_TYPE.class.getName()));
			logger.throwing(CLASS_NAME, "constructor", iae);
			throw iae;
		}

		if (searchEngine == null) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString("ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "searchEngine", SearchEngine.class.getName()));
			logger.throwing(CLASS_NAME, "constructor", iae);
			throw iae;
		}

		if (filterGenerator == null) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString("ALR1437E_ILLEGAL_NULL_PARAMETER_ERR", "filterGenerator", SearchFilterGenerator.class.getName()));
			logger.throwing(CLASS_NAME, "constructor", iae);
			throw iae;
		}

		this.searchEngine = searchEngine;
		this.filterGenerator = filterGenerator;
		
		// The leading comma lets a relative name be joined to the base DN directly.
		this.suffixDN = "," + searchEngine.getBaseDN();
		
		caseSensitive = searchEngine.getCaseSensitivityFlag();

		// set buffers for short time iterations.
		oneCellArray = new Object[1];
		twoCellArray = new Object[2];

		methodKeeper = new MethodKeeper();

		// find the methods by reflection.
		NamingEnumeration<SearchResult> groups = null;
		try {
			Class<?>[] userProceedingParams = new Class<?>[1];
			userProceedingParams[0] = String.class;
			// getMethod finds only public methods whose name is the prefix plus the string form of
			// type and whose parameter types match exactly. The keeper methods must stay public
			// and keep these signatures, and a type whose string form has no matching method fails
			// here as OperationFailedException.
			userProceedingMethod = MethodKeeper.class.getMethod(MethodKeeper.USER_PROCEEDING_STR + type, userProceedingParams);

			Class<?>[] setEdgeParams = new Class<?>[2];
			setEdgeParams[0] = Vertex.class;
			setEdgeParams[1] = Vertex.class;
			setEdgeMethod = MethodKeeper.class.getMethod(MethodKeeper.SET_EDGE_STR + type,setEdgeParams);

			Class<?>[] checkVertexParams = new Class<?>[2];
			checkVertexParams[0] = Vertex.class;
			checkVertexParams[1] = Hashtable.class;
			// The declared parameter must be Hashtable itself, not a supertype such as Map, or
			// this lookup fails.
			checkVertexMethod = MethodKeeper.class.getMethod(MethodKeeper.CHECK_VERTEX_STR + type, checkVertexParams);


		} catch (NoSuchMethodException nsme) {
			OperationFailedException ofe = new OperationFailedException(nsme);
			logger.throwing(CLASS_NAME, "constructor", ofe);
			throw ofe;
		}

		// fetch groups basic data
		try {
			groups = searchEngine.searchForRoles(SearchEngine.TYPE_GROUP);
		}
		catch (InvalidSearchControlsException isce) {
			ConnectionFailedException cfe = new ConnectionFailedException(isce);
			logger.throwing(CLASS_NAME, "constructor", cfe);
			throw cfe;
		}
		// With no groups the constructor returns early and leaves root and the containers null.
		// fetch then returns null.
		if(groups == null || (!groups.hasMoreElements())){
			if (logger.isLoggable(FINER_LEVEL)) {
				logger.exiting(CLASS_NAME, "constructor: groups == null || (!groups.hasMoreElements())");
			}
			return;
		}

		groupVertixesList = new ArrayList<Vertex>(); // save the vertexes.

		vertexContainer = new Hashtable<String, Vertex>();
		
		// gidVertexContainer exists only when the primary-group flag is set, and every use of it
		// is behind that same flag.
		if(filterGenerator.checkPrimaryGroupFlag()){
			gidVertexContainer = new Hashtable<String, Vertex>();
		}

		// iterate over the groups
		String groupNameId = filterGenerator.getGroupNameAttr();
		String[] memberAttributeNames = filterGenerator.getMemberString();

		boolean groupNameDefined = (Utils.isEmpty(groupNameId)) ? false : true;

		try {
			// to iterate over groups
			ArrayList<NamingEnumeration<?>> memberEnums = new ArrayList<NamingEnumeration<?>>(memberAttributeNames.length);
			NamingEnumeration<?>[] membersEnumsArray = null;
			Vertex runVertex = null;

			while(groups.hasMoreElements()){

				SearchResult runGroup = groups.next();
				// getName is then relative to the search base, so the base DN is appended to
				// rebuild the full DN.
				runGroup.setRelative(true);
				String relativeDN = runGroup.getName();

				// For example, relative name "cn=admins,ou=groups" with base DN "o=base" gives
				// "cn=admins,ou=groups,o=base".
				String groupDN = relativeDN + suffixDN;
				String caseRelativeDN = null;
				if (!caseSensitive) {
					caseRelativeDN = groupDN.toLowerCase();
				} else {
					caseRelativeDN = groupDN;
				}

				Attributes attributes = runGroup.getAttributes();

				// Define group role name: from the group name attribute if defined, otherwise from the group DN
				RoleName roleNameOfGroup = null;
				String groupNameCaseSens = null;
				if(groupNameDefined){
					Attribute nameAttribute = attributes.get(groupNameId);
					if(!Utils.isEmpty(nameAttribute)){
						groupNameCaseSens = (String)nameAttribute.get();
						// Lower-cased before the RoleName is built, so such groups are also
						// reported lower-cased when the search is case-insensitive.
						groupNameCaseSens = (caseSensitive) ? groupNameCaseSens : groupNameCaseSens.toLowerCase();

						if(!Utils.isEmpty(groupNameCaseSens)){
							roleNameOfGroup = new RoleName(groupNameCaseSens);
						}
					}
				}
				else{// get group DN from Group
					roleNameOfGroup = RoleName.getRoleNameByDN(groupDN);
				}

				// A group with no usable name is skipped. It is neither listed nor keyed, and its
				// members are never read.
				if(roleNameOfGroup == null){
					continue;
				}

				// get the members from the group
				for (int i = 0; i < memberAttributeNames.length; i++) {

					String membersAttrName = memberAttributeNames[i];
					Attribute runAttribute = attributes.get(membersAttrName);

					if(!Utils.isEmpty(runAttribute)){
						NamingEnumeration<?> attrValues = runAttribute.getAll();
						// The list is reused across groups. It is copied and cleared for each
						// group, so every vertex holds only its own enumerations. These are
						// consumed once in the edge pass and cannot be replayed.
						memberEnums.add(attrValues);
					}
				}

				// Reset so a group without member attributes gets null members rather than the
				// previous group's array.
				membersEnumsArray = null;

				if(memberEnums.size() != 0){
					membersEnumsArray = new NamingEnumeration<?>[memberEnums.size()];
					membersEnumsArray = memberEnums.toArray(membersEnumsArray);
					// clear the container
					memberEnums.clear();
				}

				// create group vertex
				runVertex = new Vertex(roleNameOfGroup, membersEnumsArray, SearchEngine.TYPE_GROUP);

				/*
				 * Adding all the elements in order to get backward search
				 * (neighbors) and descending recursive walk (containers map).
				 */
				groupVertixesList.add(runVertex);
				// Keys must be normalized the same way member values are lower-cased in the edge
				// pass. With the member-UID flag, members hold plain ids and groups are keyed by
				// their name attribute, so a group without one is not keyed and cannot be found as
				// a member of another group. Otherwise groups are keyed by full DN.
				if(filterGenerator.useMemberUIDFlag()){					
					if(groupNameCaseSens != null){
						vertexContainer.put(groupNameCaseSens, runVertex);
					}
					else{
						logger.logp(WARNING_LEVEL, CLASS_NAME, "constructor",
						Msg.formatter.getString("ALR1433I_Graph_FAILED_TO_RETRIEVE_GROUP_ID", caseRelativeDN));
					}
				}
				else{
					vertexContainer.put(caseRelativeDN, runVertex);
				}
				
				if(filterGenerator.checkPrimaryGroupFlag()){
					
					Attribute gidAttribute = attributes.get(filterGenerator.getGroupIDNumberAttr());       
					if(!Utils.isEmpty(gidAttribute)){
						
						String groupIdNum = (String) gidAttribute.get();
						if(!Utils.isEmpty(groupIdNum)){
							gidVertexContainer.put(groupIdNum, runVertex);
						}
						else{
							logger.logp(WARNING_LEVEL, CLASS_NAME, "constructor",
									Msg.formatter.getString("ALR1432I_Graph_ATTRIBUTE_IS_EMPTY_WARNING", filterGenerator.getGroupIDNumberAttr(), groupDN));
						}
					}
					else{
						logger.logp(WARNING_LEVEL, CLASS_NAME, "constructor",
								Msg.formatter.getString("ALR1432I_Graph_ATTRIBUTE_IS_EMPTY_WARNING", filterGenerator.getGroupIDNumberAttr(), groupDN));
					}					
				}
											
				// check if root
				compareRoot(runVertex, rootName);
			}

		}catch (NamingException ne) {
			OperationFailedException ofe = new OperationFailedException(ne);
			logger.throwing(CLASS_NAME, "constructor", ofe);
			throw ofe;
		}

		catch (ClassCastException cce) {
			// something wrong with the attribute values from the directory server.
			OperationFailedException ofe = new OperationFailedException(cce);			
			logger.throwing(CLASS_NAME, "constructor", ofe);
			throw ofe;
		}

		// check if root exists.
		usersProceeding(rootName);

		if (root == null) {
			if (logger.isLoggable(FINER_LEVEL)) {
				logger.exiting(CLASS_NAME, "constructor: (root == null)");
			}
			return;
		}

		// Iterate the groups and handle their users and groups.
		Vertex runGroup = null;
		try {
			for (int i = 0; i < groupVertixesList.size(); i++) {
				runGroup = groupVertixesList.get(i);

				if (logger.isLoggable(FINEST_LEVEL)) {
					logger.logp(FINEST_LEVEL, CLASS_NAME, "constructor", "GroupName: " + runGroup.getRoleName() + " Real Name: " + runGroup.getRealName());
				}

				// iterate over the group members
				NamingEnumeration<?>[] groupMembers = runGroup.getMembers();

				if (groupMembers != null) {
					for (int j = 0; j < groupMembers.length; j++) {

						NamingEnumeration<?> runEnum = groupMembers[j];

						/*
						 * add edge if the memberID is one of the vertexes
						 */
						while (runEnum.hasMoreElements()) {

							String memberID = (String) runEnum.next();
							memberID = (caseSensitive) ? memberID : memberID.toLowerCase();

							if (logger.isLoggable(FINEST_LEVEL)) {
								logger.logp(FINEST_LEVEL, CLASS_NAME, "constructor", "memberID: " + memberID);
							}

							// Members that are not known vertices, such as entries outside the
							// search base, are ignored.
							Vertex runMemberVertex = vertexContainer.get(memberID);

							if (runMemberVertex != null) {

								if (logger.isLoggable(FINEST_LEVEL)) {
									logger.logp(FINEST_LEVEL, CLASS_NAME, "constructor", "memberID: " + memberID
											+ " - edge attached ");
								}
								// set the edge between the group & member
								setEdge(runGroup, runMemberVertex);
							}
						}
					}
				}
			}
		}catch (NamingException ne) {
			OperationFailedException ofe = new OperationFailedException(ne);
			logger.throwing(CLASS_NAME, "constructor", ofe);
			throw ofe;
		}

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "constructor");
		}			
	}

	/**
	 * The fetch method should be called after all the required data is keep by the Graph. the method iterate
	 * all the data in the graph from the root by a given depth.  
	 * @param depth the levels to iterate in the graph 
	 * @return String Array
	 */
	String[] fetch(int depth){

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.entering(CLASS_NAME, "fetch");
		}
		
		// check if root exists.
		if (root == null) {
			if (logger.isLoggable(FINER_LEVEL)) {
				logger.exiting(CLASS_NAME, "fetch: (root == null)", null);
			}
			return null;
		}

		ArrayList<Vertex> objectsInCheck = new ArrayList<Vertex>();
		Hashtable<String, Vertex> foundObjects = new Hashtable<String, Vertex>();
		ArrayList<Vertex> runObjects = new ArrayList<Vertex>();

		// Marking the root first stops an edge that leads back to it from adding it again.
		root.proceeded = true;

		objectsInCheck.add(root);
		foundObjects.put(root.getRoleName(), root);

		Edge runEdge = null;
		Vertex vertexToCheck = null;
		Vertex runVertex = null;

		// j counts down from depth, so depth 1 reaches only the root's direct neighbors and depth
		// 0 returns null. A negative depth never reaches 0, so the walk goes on until a level adds
		// no new vertex, and the proceeded flags keep cycles from looping.
		for (int j = depth; objectsInCheck.size() != 0 && j != 0; j--) {

			for (int i = 0; i < objectsInCheck.size(); i++) {

				runVertex = objectsInCheck.get(i);
				runEdge = runVertex.getEdgesLinkedList();

				while (runEdge != null) {

					// get the name of the vertex
					vertexToCheck = runEdge.neighborVertex;

					if (checkVertex(vertexToCheck, foundObjects)) {
						// add to the containers
						runObjects.add(vertexToCheck);
					}
					runEdge = runEdge.next;
				}
			}

			objectsInCheck.clear();

			// Swapping reuses the cleared list as the collector for the next level.
			ArrayList<Vertex> tempAr = objectsInCheck;
			objectsInCheck = runObjects;
			runObjects = tempAr;
		}
		// The root is never part of the result, even when a cycle reaches it.
		foundObjects.remove(root.getRoleName());

		String[] toReturn = null; 

		// An empty result is returned as null, not as an empty array.
		if(foundObjects.size() != 0){

			Collection<Vertex> values = foundObjects.values();

			// get all found objects
			int numOfResults = values.size();

			toReturn = new String[numOfResults];
			Vertex[] vertexes = new Vertex[numOfResults];
			values.toArray(vertexes);

			for (int i = 0; i < numOfResults; i++) {
				toReturn[i] = vertexes[i].getRealName();	
			}
		}

		if (logger.isLoggable(FINER_LEVEL)) {
			logger.exiting(CLASS_NAME, "fetch", toReturn);
		}
		
		return toReturn;		
	}

	private boolean checkVertex(Vertex vertexToCheck,
			Hashtable<String, Vertex> foundObjects) throws OperationFailedException{

		// This buffer is shared with setEdge and overwritten on every call, so a Graph must not be
		// walked from two threads at once or re-entered from a keeper method.
		twoCellArray[0] = vertexToCheck;
		twoCellArray[1] = foundObjects;

		Object returned = null;

		try {
			// Unlike invokeWrapped, any failure here, including one thrown inside the keeper
			// method, is wrapped as is without unwrapping its cause.
			returned = checkVertexMethod.invoke(methodKeeper, twoCellArray);
		} catch (Exception e) {
			OperationFailedException ofe = new OperationFailedException(e);
			logger.throwing(CLASS_NAME, "checkVertex", ofe);
			throw ofe;
		}

		return ((Boolean) returned).booleanValue();
	}
	
	/**
	 * Handle reflection method invocation.
	 */
	private boolean invokeWrapped(Method toInvoke, Object[] args, MethodKeeper keeper){

		try {
			toInvoke.invoke(keeper, args);
		} catch (InvocationTargetException e) {
			
			Throwable th = e.getTargetException();

			// These are exact class comparisons. A subclass of these exceptions falls through and
			// is wrapped in a new OperationFailedException.
			if(th.getClass().equals(InvalidSearchControlsException.class)){
				
				logger.logp(WARNING_LEVEL, CLASS_NAME, "invokeWrapped",
							Msg.formatter.getString("ALR1160E_Graph_DIRECTORY_SEARCH_FAILURE_ERR"));
				ConnectionFailedException cfe = new ConnectionFailedException(th);
				logger.throwing(CLASS_NAME, "invokeWrapped", cfe);
				throw cfe;
			}

			if(th.getClass().equals(ConnectionFailedException.class)){
				
				logger.throwing(CLASS_NAME, "invokeWrapped", th);
				throw (ConnectionFailedException) th;
			}

			if(th.getClass().equals(OperationFailedException.class)){
				
				logger.throwing(CLASS_NAME, "invokeWrapped", th);
				throw (OperationFailedException) th;
			}

			OperationFailedException ofe = new OperationFailedException(th);
			logger.throwing(CLASS_NAME, "invokeWrapped", ofe);
			throw  ofe;
			
		} catch (IllegalAccessException iae) {
			OperationFailedException ofe = new OperationFailedException(iae);
			logger.throwing(CLASS_NAME, "invokeWrapped", ofe);
			throw ofe;
			
		}
		// Always true. Failures surface only as exceptions.
		return true;
	}

	private boolean usersProceeding(String rootName) {

		oneCellArray[0] = rootName;

		return invokeWrapped(userProceedingMethod, oneCellArray, methodKeeper);
	}
	
	private boolean setEdge(Vertex group, Vertex member) {

		twoCellArray[0] = group;
		twoCellArray[1] = member;

		return invokeWrapped(setEdgeMethod, twoCellArray, methodKeeper);
	}

	/**
	 * If several groups match, the last one visited becomes the root.
	 */
	private void compareRoot(Vertex runVertex, String rootName){

		if (caseSensitive) {
			if (rootName.equals(runVertex.getRoleName())) {
				root = runVertex;
			}
		} else if (rootName.equalsIgnoreCase(runVertex.getRoleName())) {
				root = runVertex;
			}	
	}


}
