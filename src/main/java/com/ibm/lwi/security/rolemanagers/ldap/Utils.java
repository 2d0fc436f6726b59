package com.ibm.lwi.security.rolemanagers.ldap;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.ldap.LWICtxHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

/**
 * Utiliy class containing static methods and methods for getting configuration
 */
public class Utils {
    public final static String   _sccs_id = "@(#)50 1.4.1.10 src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/Utils.java, lwi_security, 53lwi811, 1350A_53lwi811 11/20/13 03:01:07";  
    
    /**
     * String used in log message as delimiter
     */
    public final static String LOG_DELIMITER = ", ";
    /**
     * String containing comma character for splitting, parsing string containing comma separated many values
     */
    public final static String COMMA_STR = ",";


    
    private static Logger logger = Logger.getLogger(Utils.class.getPackage().getName());
    private static String CLASS_NAME = Utils.class.getName();
    private static final Level FINER_LEVEL = Level.FINER;
    
    /**
     * String used for replacement for log output instead of text password
     */
    private final static String PASSWORD_STR = "*****";
    /**
     * String used for replacement for log output instead of <code>null</code>
     */
    private final static String NULL_STR = "null";
    

    public final static String STR_TRUE = String.valueOf(true);

    private final static String STR_FALSE = String.valueOf(false);
    
    /**
     * Empty string used in parsing system properties
     */
    private final static String EMPTY_STR = "";
    /**
     * Delimiters used in Attribute naming
     */
    private final static String NAME_DELIMITER_STR = " : ";
    /**
     * Default value for the SSL protocol property
     */
    private final static String DEFAULT_SECURE_PROTOCOL_STR = LWICtxHandler.Protocol.SSL.toString();

    
    /**
     * Alias that is used for getting system properties
     */
    private String alias;
    
	/**
	 * Protocol which will be used for connection to LDAP 
	 */
	private LWICtxHandler.Protocol protocol;
	
	/**
	 * Flag that LDAP configuration uses secure connection
	 */
	private boolean sslEnabled; 
	
	/**
	 * This object is a cash for reading properties.
	 * It is necessary to set properties without changing
	 * of system properties
	 */
	private Properties cash;
	/**
	 * Creates Utils that will be used for reading configuration parameters.
	 * 
	 * @param alias - String that identifies configuration to be accessed
	 * @throws BadConfigurationException if the SSL configuration is invalid
	 */
	public Utils(String alias) {
		if(logger.isLoggable(FINER_LEVEL)){
			logger.entering(CLASS_NAME, "constructor", alias);	
		}
		// A null or whitespace-only alias means keys are read with no prefix. A non-blank alias is
		// kept exactly as given, spaces included, and prepended with no separator.
		if(alias == null || alias.trim().length() == 0){
			alias = EMPTY_STR;
		}
		this.alias = alias;
		// Each instance has its own cache, so values read through one alias never answer lookups
		// for another.
		cash = new Properties();
		
		// Defaults to false when unset. BadConfigurationException is thrown from this constructor
		// without being declared, so it must be an unchecked exception.
		sslEnabled = getBooleanProperty("com.ibm.lwi.ldap.ssl.enable", 
				"ALR1162E_Utils_ERR_UNSUPPORTED_SSL_ENABLED_PROPERTY");
        // The protocol is parsed only when SSL is enabled. Otherwise it stays null and getProtocol
        // returns null.
        if(sslEnabled){
    		// When unset, the default is the string form of Protocol.SSL.
    		String protocolString = getProperty("com.ibm.lwi.ldap.ssl.protocol", DEFAULT_SECURE_PROTOCOL_STR);
    		try{
    			// An UnsupportedOperationException from parsing is rewrapped, so construction
    			// fails as a configuration error.
    			protocol = LWICtxHandler.Protocol.parseProtocol(protocolString);
    		}catch(UnsupportedOperationException e){
    			BadConfigurationException bce = new BadConfigurationException(e);
                logger.throwing(CLASS_NAME, "constructor", bce);
    			throw bce;
    		}
        }
		
		if(logger.isLoggable(FINER_LEVEL)){
			logger.exiting(CLASS_NAME, "constructor");	
		}
	}

	/**
	 * Returns <code>String</code> value containing the alias of the configuration
	 * ot this object
	 */
	public String getAlias() {
		if(logger.isLoggable(FINER_LEVEL)){
			logger.entering(CLASS_NAME, "getAlias");	
			logger.exiting(CLASS_NAME, "getAlias", alias);	
		}
		return alias;
	}

    /**
     * Returns a protocol value from configuration.
     */
    public LWICtxHandler.Protocol getProtocol() {
        // Null whenever SSL is disabled.
        return protocol;
    }

    /**
     * This method concatenates all elements of the array into a string
     * without delimiters. For a <code>null</code> array the string "null" is returned.
     * <p>
     * If result should be used for log messages {@link #concateString(Object[], String)} should be used 
     * instead
     * 
     * @param params - array of objects that should be concatenated
     * 
     * @return result string
     */
    public static String concateString(Object[] params) {
        // Elements are joined with nothing between them, and a null element appears as the text
        // null. Example: {a, null, b} gives anullb.
        if(params == null){
            return NULL_STR;
        }
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < params.length; i++ ){
            buf.append(params[i]);
        }
        return buf.toString();
    }
	
	public static String concateString(List<?> list, String delimiter) {
		if(list == null){
			return NULL_STR;
		}
		// A null delimiter joins with nothing between elements. An empty list gives an empty
		// string. Example: [a, b] with ", " gives "a, b".
		if(delimiter == null){
			delimiter = Utils.EMPTY_STR;
		}
		StringBuffer buf = new StringBuffer();
		if(list.size() > 0){
		    buf.append(list.get(0));
		    for(int i = 1; i < list.size(); i++ ){
		        buf.append(delimiter);
		        buf.append(list.get(i));
		    }
		}
		return buf.toString();
	}
	
	
    /**
     * This method returns a string that contains all elements from the array 
     * separated by substring that is specified in <code>delimiter</code>.
     * If elements of an array contain <code>null</code>, in the result they 
     * are replaced by {@link Utils#NULL_STR}.
     * If the input is {@code null} then a string {@link Utils#NULL_STR} is returned.
     * 
     * @param params - array of strings that should be concatenated
     * @param delimiter - string that splits elements in the result
     * 
     * @return the result string 
     */
    public static String concateString(Object[] params, String delimiter) {
        if(params == null){
            return NULL_STR;
        }
        // A null or empty delimiter falls back to plain concatenation.
        if(isEmpty(delimiter)){
            return concateString(params);
        }
        StringBuffer buf = new StringBuffer();
        if(params.length > 0){
            // The delimiter goes only between elements, never first or last. Example: {a, null, b}
            // with ", " gives "a, null, b"; an empty array gives an empty string.
            buf.append(params[0]);
            for(int i = 1; i < params.length; i++ ){
                buf.append(delimiter);
                buf.append(params[i]);
            }
        }
        return buf.toString();
    }

    /**
     * This method converts a {@link List} to an array.
     * 
     * @param strings - a List object to be converted
     * @return an array of strings containing all the elements
     * and is the same size as the list, or <code>null</code>
     * if the List is null
     */
    public static String[] convertStrListToStrArray(final List<String> strings){
        if(strings == null){
            return null;
        }
        // The result has the list's size and order, and null elements are kept.
        String [] converted = new String[strings.size()];
        converted = strings.toArray(converted);
        return converted; 
    }
	
    /**
     * Returns the property specified by <code>key</code> and if that property does not
     * exist, specified <code>defaultValue</code>
     */
    public String getProperty(String key, String defaultValue){
        if(logger.isLoggable(FINER_LEVEL)) {
           Object params [] = {"key: ", key, " defaultValue: ", defaultValue}; 
            logger.entering(CLASS_NAME, "getProperty", params);
        }
    	// The default is used only when the property is absent; an empty string is returned as it
    	// is.
    	String property = getProperty(key);
    	if(property == null){
    		property = defaultValue;
    	}
        if(logger.isLoggable(FINER_LEVEL)){
        	logger.exiting(CLASS_NAME, "getProperty", property);
        }
    	return property;
    }
    
    /**
     * Returns the property specified by <code>key</code> and if that property does not
     * exist, null
     */
    public String getProperty(String key) {
    	if(logger.isLoggable(FINER_LEVEL)){
    		logger.entering(CLASS_NAME, "getProperty", key);
        }
        // Read as a non-credential, so the value itself may appear in FINER logs.
        String value = getProperty(key, false); 
        if(logger.isLoggable(FINER_LEVEL)){
        	logger.exiting(CLASS_NAME, "getProperty", value);
        }        
        return value;
    }
    
    /**
     * Returns the property specified by <code>key</code>. Replaces not secure data of 
     * the parameters by appropriate strings if those parameter used
     * for logging
     * 
     * @param key - key identifying the property in system property list
     * @param isCredential - indicates whether the property contains credential information
     * @return String - value of the property or <code>null</code>
     * 
     * @throws IllegalArgumentException if the <code>key</code> is <code>null</code> or empty
     * 
     */
    public String getProperty(String key, boolean isCredential) {
        if(logger.isLoggable(FINER_LEVEL)){
            Object params [] = {"key:", key, "isCredential:", String.valueOf(isCredential)};
            logger.entering(CLASS_NAME, "getProperty", params);
        }
        String logValue;
        // A null or empty key is rejected before any lookup.
        if(isEmpty(key)){
            IllegalArgumentException iae = new IllegalArgumentException();
            logger.throwing(CLASS_NAME, "getProperty", iae); 
            throw iae;
        }
        String value;
        // The cache is checked first, keyed by the bare key, while the system property is read
        // with the alias prefixed. Example: alias ldap1. and key com.ibm.lwi.ldap.ssl.enable read
        // the system property ldap1.com.ibm.lwi.ldap.ssl.enable.
        value = cash.getProperty(key);
        if(value == null) {
            value = System.getProperty(alias + key);
            // Only found values are cached. Once a key is cached, later changes to its system
            // property are not seen. Absent keys are looked up again on every call.
            if(value != null){
                cash.setProperty(key, value);
            }
        }
        if(logger.isLoggable(FINER_LEVEL)){
            // Credential values are logged only as ***** or null.
            logValue = isCredential ? passwordToString(value) : value;
            logger.exiting(CLASS_NAME, "getProperty", logValue);
        }
        return value;
    }
    
	/**
	 * Returns the value of the property specified by <code>key</code>.
	 * 
	 * @param key - system properties root
	 * @return String - value of the property
	 * @throws InvalidNameException - if the property is not defined or empty
	 */
	public String getRequiredPropertyValue(String key) throws InvalidNameException {
        /**
         * We suppose that the property is not a credential
         */
		return getRequiredPropertyValue(key, "ALR1164E_Utils_INVALID_SYSTEM_PROPERTY_VALUE", false);
	}

	/**
	 * Returns the value of the property specified by <code>key</code>.
	 * 
	 * @param key - system properties root
	 * @param errMessage - parameterized message text for an exception in which key should be inserted
	 * @param isCredential - indicates if the property is a credential
	 * @return String - value of the property
	 * @throws InvalidNameException - if the property is not defined or empty
	 */
	public String getRequiredPropertyValue(String key, String errMessage, 
	        boolean isCredential) 
			throws InvalidNameException {
		if(logger.isLoggable(FINER_LEVEL)){
			logger.entering(CLASS_NAME, "getPropertyValue", key);
		}
		String value = getProperty(key, isCredential);
		String logValue;
		// Only null or zero length fails; a value made only of spaces passes as present.
		if(isEmpty(value)){
			InvalidNameException ine = new InvalidNameException(Msg.formatter.getString(
					errMessage, key));
			logger.throwing(CLASS_NAME, "getPropertyValue", ine);
			throw ine;
		}
		if(logger.isLoggable(FINER_LEVEL)){
	        logValue = isCredential ? passwordToString(value) : value;
			logger.exiting(CLASS_NAME, "getPropertyValue", logValue);
		}
		return value;
	}

	/**
	 * Returns parsed value from set specified by <code>key</code> configuration alias
	 * 
	 * @param key - system properties root
	 * @param parseRegex - The regular expression to use to split.
	 *        Returns parsed array of strings composing property value 
	 *
	 * @return String[] - parsed values of the property
	 * @throws InvalidNameException - if the property is not defined or cannot be parsed
	 */
	public String[] getPropertyValues(String key, String parseRegex) throws InvalidNameException {
		if(logger.isLoggable(FINER_LEVEL)){
			logger.entering(CLASS_NAME, "getPropertyValues", key);
		}
		
		String value;
		String [] toReturn;
		
		value = getRequiredPropertyValue(key);
		
		toReturn = parseProperties(value, parseRegex);
		// A non-empty value can still split to nothing, because split drops trailing empty fields.
		// Example: the value , gives an empty array and fails here.
		if(toReturn.length == 0){
			InvalidNameException ine = new InvalidNameException(Msg.formatter.getString(
					"ALR1165E_Utils_CANNOT_PARCE_SYSTEM_PROPERTY", key));
			logger.throwing(CLASS_NAME, "getPropertyValue", ine);
			throw ine;
		}
		if(logger.isLoggable(FINER_LEVEL)){
			logger.exiting(CLASS_NAME, "getPropertyValues", concateString(toReturn, LOG_DELIMITER));
		}
		return toReturn;
	}
	
	/**
	 * Tests whether specified <code>javax.naming.directory.Attribute</code> is empty. If {@code Attribute} has got
	 * no values it is empty	
	 * <p>
	 * Returns <code>true</code> if <code>Attribute</code> has got no values
	 * 
	 * @param attribute - an attribute whose size shuold be checked
	 * 
	 * @return <code>true</code> if specified <code>javax.naming.directory.Attributy</code> has got no values
	 */
	public final static boolean isEmpty(Attribute attribute) {
	    return (attribute == null) ||
	            attribute.size() == 0;
	}
    
	/**
     * Tests whether specified {@code List<?>} is empty
     * <p>
     * Returns <code>true</code> if {@code List<?>} has got no values
     */
    public final static boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }
    
    public final static boolean isEmpty(String str) {
        // Checks length only, so whitespace does not count as empty.
        return str == null || str.length() == 0;
    }
    
    public final static boolean isTrueString(String str){
        // Compared ignoring case; null gives false.
        return STR_TRUE.equalsIgnoreCase(str);
    }
    
    public final static boolean isFalseString(String str){
        return STR_FALSE.equalsIgnoreCase(str);
    }
    

    
	
	
	/**
     * Parses a <code>String</code> containing fields separated by 
     * <code>regEx</code> to the array of strings containing the fields.
     * <p> 
     * If any field is empty 
     * {@link InvalidNameException} exception is thrown.  
     * 
     * @param toParse - String for parsing
     * @param regEx - regular expression by which the String is parsed 
     * 
     * @return String[] - an array of <code>toParse</code> fields  
     * @throws InvalidNameException if result array contains empty element      
     */
    private static String[] parseProperties(String toParse, String regEx) throws InvalidNameException {
        // parseRegex is treated as a regular expression, not a literal, and trailing empty fields
        // are discarded. Example: a,b, gives {a, b} and passes, while a,,b or ,a fails below.
        String[] splitted = toParse.split(regEx);

        for(int i = 0; i < splitted.length; i++) {
            if(Utils.isEmpty(splitted[i])) {
                InvalidNameException ine = new InvalidNameException(Msg.formatter.getString(
                        "ALR1163E_Utils_INVALID_PROPERTY_VALUE_ERR"));
                logger.throwing(CLASS_NAME, "parseProperties", ine);
                throw ine;
            }
        }

        return splitted;
    }
    
    /**
     * This object replaces a password by appropriate string for log purposes.
     * 
     * @param password - Object to be returned for log purpose
     * 
     * @return String - replacement of the password suitable for log.
     * If password is a null pointer string <code>NULL_STR</code> is returned.
     * Otherwise <code>PASSWORD_STR</code> is returned
     */
    private static String passwordToString(Object password) {
    	// Reveals only whether the value is null.
    	return password == null ? NULL_STR : PASSWORD_STR;
    }
    
    /**
     * Creates a concatenation of an Object class and its hash code.
     * 
     * @param toConvert - object to be represented in the result
     * 
     * @return String - concatenation of an Object that is suitable for using in
     * log messages. If <code>toConver</code> is null pointer <code>NULL_STR</code> is
     * returned 
     */
    public final static String objectToString(final Object toConvert) {
    	if(toConvert == null){
    		return NULL_STR;
    	}
		// hashCode may be overridden, so the hex part is not necessarily an identity hash.
		return toConvert.getClass().getName() + "@" +
		Integer.toHexString(toConvert.hashCode());
    }
    
	/**
	 * Creates a concatenation of the objected provided by <code>getName()</code>
	 * method and a string returned by {@link #objectToString(Object)} method.
	 * 
	 * @param toConvert - object to be represented in the result
	 * 
	 * @return String - Object name and class represented as string
	 */
    public final static String toLogString(final SearchResult toConvert) {
        
        if(toConvert == null) return NULL_STR;
        String result = null;
        try{
            // Any exception from getName is swallowed so that building a log string never fails;
            // the name part is then left out.
            result = NAME_DELIMITER_STR + toConvert.getName();
        }catch(Exception e){
            result = EMPTY_STR;
        }
        return objectToString(toConvert) + result;
    }

    
    /**
     * This method returns a property trimmed by empty substring in beginning 
     * and in the end of the string
     * 
     * @param key - property key that identifies the property in 
     *        <code>java.lang.System</code> or in <code>this.cash</code>
     * 
     * @return the trimmed property value, or {@code null} if the property
     *        is not defined
     */
    public String getTrimmedProperty(final String key) {
        if(logger.isLoggable(FINER_LEVEL)){
            logger.entering(CLASS_NAME, "getTrimmedProperty", key);
        }
        // Only leading and trailing whitespace is removed. A blank value becomes empty, and an
        // absent one stays null.
        String propertyValue = getProperty(key);
        if(!isEmpty(propertyValue)){
            propertyValue = propertyValue.trim();
        }
        if(logger.isLoggable(FINER_LEVEL)){
            logger.exiting(CLASS_NAME, "getTrimmedProperty", propertyValue);
        }
        return propertyValue;
    }
    
    /**
     * If the property isn't present or contains empty or white spaces String 
     * it defaults to the <code>defaultValue</code> parameter
     * 
     * @param key - key of the property for which the value to be read 
     * @param defaultValue - default value that is returned if the property 
     * 	   is absent or contains empty or white spaces String 
     * @param errorMessage - parameterized text of a message that is added to 
     *  <code>BadConfigurationException</code> if the property value is 
     *  non-boolean and non-empty 
     *  
     * @return <code>true</code> if the trimmed property value is equal to 
     * 		   the value of <code>STR_TRUE</code> ignoring case   
     * 		   <code>false</code> if the trimmed property value is equal to 
     *         the value of <code>STR_FALSE</code> ignoring case
     *         <code>defaultValue</code> if the property is absent 
     *         or contains empty or white spaces String 
     * 
     *  @throws BadConfigurationException if value of the property is non-empty
     *  and non-boolean 
     */
    public boolean getBooleanProperty(final String key, boolean defaultValue, 
            final String errorMessage) throws BadConfigurationException{
        if(logger.isLoggable(FINER_LEVEL)){
            Object params [] = {"key", key, "defaultValue", String.valueOf(defaultValue)}; 
            logger.entering(CLASS_NAME, "getBooleanProperty", params);
        }
        // Trimmed, so " TRUE " reads as true and a blank value falls back to defaultValue.
        String stringBoolean = getTrimmedProperty(key);
        boolean res = defaultValue;
        if(!isEmpty(stringBoolean)){
            if(isTrueString(stringBoolean)){
                res = true;
            }else if(isFalseString(stringBoolean)){
                res = false;
            }else{
                // Any other non-empty value, such as yes, fails rather than falling back to the
                // default.
                BadConfigurationException bce = new BadConfigurationException(Msg.formatter.getString(
                        errorMessage, key, stringBoolean));
                logger.throwing(CLASS_NAME, "getBooleanProperty", bce); 
                throw bce;
            }
        }
        if(logger.isLoggable(FINER_LEVEL)){
            logger.exiting(CLASS_NAME, "getBooleanProperty", String.valueOf(res));
        }
        return res;
    }
    
    
    public boolean getBooleanProperty(final String key, final String errorMessage) {
        // An unset or blank property gives false.
        return getBooleanProperty(key, false, errorMessage);
    }
    
    /**
     * Closes search results that were not read to their end, so that their connection is released
     * 
     * @param results - the search results, or null
     */
    public static void closeResults(NamingEnumeration<?> results) {

        // Null results are ignored. A NamingException from close is logged at INFO and swallowed,
        // so callers never see it.
        if (results != null) {
            try {
                results.close();
            }
            catch (NamingException ne) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, CLASS_NAME, "closeResults", 
                            Msg.formatter.getString("ALR1181I_SearchEngine_FAILURE_DURING_DISCONNECTION"));
                }
            }
        }
    }
}
