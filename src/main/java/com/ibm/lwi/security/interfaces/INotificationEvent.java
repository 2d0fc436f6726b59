package com.ibm.lwi.security.interfaces;

/**
 * A change in a user registry, passed to an {@link INotificationListener}.
 */
public interface INotificationEvent {

    /**
     * @return 1 for an added or modified entry, 2 for a deleted one
     */
    int getEventType();

    /**
     * @return 10 for a user, 11 for a group
     */
    int getChangeType();

    /**
     * @return the name of the changed user or group
     */
    String getChangeInfo();
}
