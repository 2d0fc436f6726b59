/*
 * Immutable holder for one change notification: an event type, an object type and a name, set once
 * in the constructor and read back through the INotificationEvent getters.
 */
package com.ibm.lwi.security.rolemanagers.ldap.notification;

import com.ibm.lwi.security.interfaces.INotificationEvent;

public class NotificationEvent implements INotificationEvent {
    public static final String _sccs_id = "@(#)49        1.2  src/lwi/security/com.ibm.lwi.security.rolemanagers.ldap/src/com/ibm/lwi/security/rolemanagers/ldap/notification/NotificationEvent.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:08:42";
    private final String info;
    private final int eType;
    private final int objectType;

    public NotificationEvent(int eventType, int objectType, String name) {
        info = name;
        eType = eventType;
        this.objectType = objectType;
    }

    /**
     * Returns the second constructor argument, objectType, not the event type. The first argument
     * is what getEventType returns.
     */
    public int getChangeType() {
        return objectType;
    }

    public String getChangeInfo() {
        return info;
    }

    public int getEventType() {
        return eType;
    }
}
