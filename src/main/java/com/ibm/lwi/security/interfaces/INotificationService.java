/*
 * Declares how listeners for registry changes are added and removed. Removing a listener that was
 * never added is reported through the checked NotificationListenerNotFoundException, while every
 * exception declared for adding is unchecked.
 */
package com.ibm.lwi.security.interfaces;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;

/**
 * Tells registered listeners about changes in a user registry.
 */
public interface INotificationService {

    void addNotificationListener(INotificationListener listener)
            throws IllegalStateException, IllegalArgumentException,
            ConnectionFailedException, BadConfigurationException;

    void removeNotificationListener(INotificationListener listener)
            throws NotificationListenerNotFoundException;
}
