/*
 * Tests listener registration for LDAP change notification against one sample directory shared by
 * both tests. One test registers a recorder and waits until it reports events for an existing
 * person and group. It then adds, links and deletes a person through command-line tools, expects
 * exactly three events in order, and after removal expects silence. The other test checks that bad
 * listeners and an unknown notification method are rejected.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Change notification, method sync.prov, against slapd's syncprov overlay.
 */
public class SyncProvNotificationTest {

    private static SampleDirectory directory;

    /**
     * Runs once, so both tests work against the same directory and see each other's changes.
     */
    @BeforeClass
    public static void start() throws Exception {
        directory = SampleDirectory.start(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        directory.stop();
    }

    @Test
    public void listenersReceiveChangesUntilRemoved() throws Exception {
        RoleManagerLdap roleManager = directory.roleManager("openldap-dn.properties");
        Recorder recorder = new Recorder();
        roleManager.addNotificationListener(recorder);
        // Both waits finish before any edit below, so no edit is issued before its events are
        // being reported.
        recorder.awaitListening(directory, "uid=dave,ou=people,dc=example,dc=com", "1 10 dave");
        recorder.awaitListening(directory, "cn=managers,ou=groups,dc=example,dc=com", "1 11 managers");

        directory.modify("ldapadd", "dn: uid=erin,ou=people,dc=example,dc=com\nobjectClass: inetOrgPerson\n"
                + "uid: erin\ncn: Erin Evans\nsn: Evans\n");
        directory.modify("ldapmodify", "dn: cn=managers,ou=groups,dc=example,dc=com\nchangetype: modify\n"
                + "add: member\nmember: uid=erin,ou=people,dc=example,dc=com\n");
        directory.modify("ldapdelete", "uid=erin,ou=people,dc=example,dc=com\n");
        // The list order follows the order of the three tool calls above.
        assertEquals(List.of("1 10 erin", "1 11 managers", "2 10 erin"), recorder.take(3));

        roleManager.removeNotificationListener(recorder);
        // After removal, a change must produce nothing within the three-second poll.
        directory.describe("uid=dave,ou=people,dc=example,dc=com", "Manager");
        assertNull(recorder.events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void listenerErrors() throws Exception {
        RoleManagerLdap roleManager = directory.roleManager("openldap-dn.properties");
        try {
            // Null is refused outright rather than stored.
            roleManager.addNotificationListener(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Recorder added = new Recorder();
        roleManager.addNotificationListener(added);
        try {
            // A recorder that was never added is not found, even with another recorder registered.
            roleManager.removeNotificationListener(new Recorder());
            fail();
        } catch (NotificationListenerNotFoundException expected) {
        }
        roleManager.removeNotificationListener(added);

        // Building the manager succeeds; the unknown method is only rejected when a listener is
        // added.
        RoleManagerLdap unknownMethod = directory.roleManager("openldap-dn.properties",
                "com.ibm.lwi.rolemanager.ldap.notification.method", "carrier.pigeon");
        try {
            unknownMethod.addNotificationListener(new Recorder());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
