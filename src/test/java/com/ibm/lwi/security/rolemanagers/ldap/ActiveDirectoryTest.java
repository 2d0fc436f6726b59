/*
 * Starts one AD domain controller for the whole class and runs RoleManagerLdap against it. The
 * tests cover change notification under both type-detection settings, restarting the monitor after
 * the directory was down, the members of a primary group, and rejection of bad detection settings.
 * Each notification test registers a Recorder and waits through awaitListening until a probe
 * change comes back. It then makes changes and compares the sorted event strings. Every
 * roleManager call creates a fresh alias, so role managers never share configuration.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.lwi.security.exceptions.BadConfigurationException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against a Samba AD domain controller (the stand-in for Active Directory):
 * change notification, method active.directory, in both type detection modes,
 * and the members of a primary group.
 */
public class ActiveDirectoryTest {

    /**
     * Passed as an override key to choose between "ldap.server.based" and "internal" detection.
     */
    private static final String DETECTION = "com.ibm.lwi.rolemanager.ldap.notification.type.detection.method";
    private static final String ERIN = "CN=Erin Evans,CN=Users,DC=example,DC=com";

    private static SampleDirectory directory;

    @BeforeClass
    public static void start() throws Exception {
        directory = SampleDirectory.startSambaAd();
    }

    @AfterClass
    public static void stop() throws Exception {
        directory.stop();
    }

    private static void listenersReceiveChangesUntilRemoved(String detection) throws Exception {
        RoleManagerLdap roleManager = directory.roleManager("samba-ad.properties", DETECTION, detection);
        Recorder recorder = new Recorder();
        roleManager.addNotificationListener(recorder);
        // Changes made before the monitor is listening could be lost, so nothing is changed until
        // a probe on Dave comes back.
        recorder.awaitListening(directory, "CN=Dave Dunn,CN=Users,DC=example,DC=com", "1 10 dave");

        // Adding a user and modifying a group both give event type 1, with change type 10 for
        // users and 11 for groups. take sorts the events, so their order of arrival does not
        // matter.
        directory.modify("ldapmodify", "dn: " + ERIN + "\nchangetype: add\nobjectClass: user\nsAMAccountName: erin\n");
        directory.describe("CN=managers,CN=Users,DC=example,DC=com", detection);
        assertEquals(List.of("1 10 erin", "1 11 managers"), recorder.take(2));
        directory.modify("ldapdelete", ERIN + "\n");
        // Deletion gives event type 2.
        assertEquals(List.of("2 10 erin"), recorder.take(1));

        roleManager.removeNotificationListener(recorder);
        directory.describe("CN=Dave Dunn,CN=Users,DC=example,DC=com", "Manager");
        // Seven seconds is longer than the six-second wait awaitListening allows for each change,
        // so silence here means the listener really was detached.
        assertNull(recorder.events.poll(7, TimeUnit.SECONDS));
    }

    @Test
    public void serverBasedDetection() throws Exception {
        listenersReceiveChangesUntilRemoved("ldap.server.based");
    }

    @Test
    public void internalDetection() throws Exception {
        listenersReceiveChangesUntilRemoved("internal");
    }

    @Test
    public void listeningStartsAgainAfterTheDirectoryWasDown() throws Exception {
        RoleManagerLdap roleManager = directory.roleManager("samba-ad.properties");
        Recorder recorder = new Recorder();
        // Stops the directory through its script, so the first listener starts a monitor that
        // cannot connect; the finally block restarts it, because the rest of the class uses the
        // same directory.
        SampleDirectory.run("sample/samba-ad.sh", "stop", directory.dir.getPath());
        try {
            // the monitor cannot connect, and ends
            roleManager.addNotificationListener(recorder);
            Thread.sleep(1000);
            roleManager.removeNotificationListener(recorder);
        } finally {
            SampleDirectory.run("sample/samba-ad.sh", "start", directory.dir.getPath());
        }
        // A listener added after the restart has to start a new monitor that reaches the directory
        // again.
        roleManager.addNotificationListener(recorder);
        recorder.awaitListening(directory, "CN=Dave Dunn,CN=Users,DC=example,DC=com", "1 10 dave");
        roleManager.removeNotificationListener(recorder);
    }

    @Test
    public void primaryGroupMembersAreFoundByTheGroupsToken() throws Exception {
        // the users' primaryGroupID holds the primaryGroupToken of Domain Users, whose member list is empty
        List<String> members = List.of(directory.roleManager("samba-ad.properties").getUsersByGroup("Domain Users",
                false));
        // The list is the assertion message, so a failure shows which members were found.
        assertTrue(members.toString(), members.containsAll(List.of("Administrator", "alice", "bob", "carol", "dave")));
        assertFalse(members.contains("Guest"));
    }

    @Test
    public void badDetectionSettingsAreRejected() throws Exception {
        try {
            // An unknown detection value is rejected with an IllegalArgumentException, not a
            // BadConfigurationException.
            directory.roleManager("samba-ad.properties", DETECTION, "guesswork").addNotificationListener(new Recorder());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // With internal detection, a users filter with an unclosed parenthesis has to be
            // reported as bad configuration.
            directory.roleManager("samba-ad.properties", DETECTION, "internal",
                    "com.ibm.lwi.rolemanager.ldap.filters.users", "(&(objectClass=user)").addNotificationListener(
                    new Recorder());
            fail();
        } catch (BadConfigurationException expected) {
        }
    }
}
