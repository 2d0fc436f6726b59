package com.ibm.lwi.security.interfaces;

/**
 * Receives the changes of a user registry.
 */
public interface INotificationListener {

    /**
     * Each change arrives as one event; INotificationEvent lists its codes.
     */
    void handleNotification(INotificationEvent event);
}
