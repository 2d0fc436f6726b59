/*
 * Checked exception that carries only a message. NotificationMonitor throws it when a required
 * property is missing or blank, and the manager rethrows it wrapped in IllegalStateException.
 */
package com.ibm.lwi.security.rolemanagers.ldap.notification;

public class InvalidConfigurationException extends Exception {
    public static final String _sccs_id = "@(#)46        1.2  src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/InvalidConfigurationException.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:41";
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
