package com.ibm.lwi.security.rolemanagers.ldap;

import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;

/**
 * Holds a role's short name. The name is set only in the constructor and is never empty.
 */
public class RoleName {
	public static final String _sccs_id = "@(#)47        1.6  src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/RoleName.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:38";

	private final static String CLASS_NAME = RoleName.class.getName();
	/**
	 * Named after the package rather than the class, so its level and handlers are whatever is
	 * configured for the whole package.
	 */
	private static Logger logger = Logger.getLogger(RoleName.class.getPackage().getName());

	/**
	 * Gets the role name from the distinguished name.
	 * 
	 * @param distinguishedName	the distinguished name to parse
	 * @return the role name fetched from the distinguished name
	 * @throws InvalidNameException	exception is thrown if the distinguished name is empty or has invalid format
	 */
	static public String parseDn(String distinguishedName) throws InvalidNameException {
        if (Utils.isEmpty(distinguishedName)) {
			InvalidNameException ine = new InvalidNameException(Msg.formatter.getString(Msg.INVALID_NAME_AS_PARAMETER));
			// Logger.throwing records at FINER, so this entry appears only when that level is
			// enabled for the package logger.
			logger.throwing(CLASS_NAME, "parseDN", ine);
			throw ine;
        }
		String tempParsed = SearchEngine.fetchName(distinguishedName);
        // A non-empty DN that yields no name gets a different message from an empty argument.
        if (Utils.isEmpty(tempParsed)) {
			InvalidNameException ine = new InvalidNameException(Msg.formatter.getString(Msg.INVALID_DISTINGUISHED_NAME));
			logger.throwing(CLASS_NAME, "parseDN", ine);
			throw ine;
		}
		return tempParsed;
	}

	
	/**
	 * Creates a role name
	 * 
	 * @param shortName	name of the role
	 * @throws IllegalArgumentException		exception is thrown if the name is empty
	 */
	public RoleName(String shortName) {
        if (Utils.isEmpty(shortName)) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(Msg.INVALID_PARAMETER));
			logger.throwing(CLASS_NAME, "Constructor", iae);
			throw iae;
        }
		name = shortName;
	}

	
	/**
	 * Returns a role name fetched from the distinguished name
	 * 
	 * @param dn	distinguished name of the role
	 * @throws IllegalArgumentException		exception is thrown if the distinguished name is empty
	 * @throws NamingException		exception is thrown if the distinguished name hasn't correct format
	 */
	public static RoleName getRoleNameByDN(String dn) throws NamingException {
        // Checked here so that an empty DN gives IllegalArgumentException, not the
        // InvalidNameException that parseDn would throw.
        if (Utils.isEmpty(dn)) {
			IllegalArgumentException iae = new IllegalArgumentException(Msg.formatter.getString(Msg.INVALID_PARAMETER));
			logger.throwing(CLASS_NAME, "getRoleNameByDN", iae);
			throw iae;
        }
		// parseDn returns only non-empty names, so the constructor's own check cannot fail here.
		return new RoleName(parseDn(dn));
	}
	
	
	/** This field keeps the name of the role */
	private String name;

	/**
	 * Gets the name of the role
	 * 
	 * @return the name of the role
	 */
	public String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		Object[] params = {"<", " name ", name, ">"};
		return Utils.concateString(params);
	}
}
