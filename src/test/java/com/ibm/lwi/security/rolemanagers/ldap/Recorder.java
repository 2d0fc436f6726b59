package com.ibm.lwi.security.rolemanagers.ldap;

import static org.junit.Assert.fail;

import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A notification listener for the tests: collects the events it is handed, as
 * "eventType changeType changeInfo".
 */
class Recorder implements INotificationListener {

    /**
     * Events can come from another thread while a test polls; the blocking queue hands them over.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    public void handleNotification(INotificationEvent event) {
        events.add(event.getEventType() + " " + event.getChangeType() + " " + event.getChangeInfo());
    }

    /** Waits for the given number of events and returns them sorted. */
    List<String> take(int count) throws InterruptedException {
        List<String> taken = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Up to 30 s per event; the failure lists those that did arrive.
            String event = events.poll(30, TimeUnit.SECONDS);
            if (event == null) {
                fail("only " + taken);
            }
            taken.add(event);
        }
        // Sorted, so tests do not depend on the order of delivery.
        Collections.sort(taken);
        return taken;
    }

    /**
     * Changes the description of an entry again and again until its event
     * arrives, for monitors that start listening some time after they were
     * asked to; then forgets all events. The change is made again after 6 s
     * without its event (Samba reports each change within 5 s).
     */
    void awaitListening(SampleDirectory directory, String dn, String event) throws Exception {
        // Up to 20 probes, each watched until 6 s pass without an event, so at least two minutes
        // before giving up; other events are dropped.
        for (int i = 0; i < 20; i++) {
            // The nanoTime suffix makes every replace a real change, so each probe gives an event.
            directory.describe(dn, "probe " + System.nanoTime());
            String received;
            while ((received = events.poll(6, TimeUnit.SECONDS)) != null) {
                if (received.equals(event)) {
                    // Lets events from earlier probes arrive before the clear, so none of them
                    // reach a later take.
                    Thread.sleep(1000);
                    events.clear();
                    return;
                }
            }
        }
        fail("no " + event);
    }
}
