/*
 * Starts one 389 Directory Server instance for the class and checks change notification through
 * persistent search. A Recorder registered on a role manager must receive add, modify, rename and
 * delete events, and must receive none after it is removed. The same has to work over LDAPS. A
 * server without persistent search must be rejected when a listener is added.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.lwi.security.exceptions.BadConfigurationException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Change notification, method javax.naming.event, against 389 Directory
 * Server's persistent search (the stand-in for IBM Tivoli Directory Server).
 */
public class PersistentSearchNotificationTest {

    private static SampleDirectory directory;

    @BeforeClass
    public static void start() throws Exception {
        directory = SampleDirectory.start389();
    }

    @AfterClass
    public static void stop() throws Exception {
        directory.stop();
    }

    @Test
    public void listenersReceiveChangesUntilRemoved() throws Exception {
        RoleManagerLdap roleManager = directory.roleManager("389ds.properties");
        Recorder recorder = new Recorder();
        roleManager.addNotificationListener(recorder);
        recorder.awaitListening(directory, "uid=dave,ou=people,dc=example,dc=com", "1 10 dave");
        // Users and groups are subscribed separately, so a group event is awaited too; only then
        // are both subscriptions live.
        recorder.awaitListening(directory, "cn=managers,ou=groups,dc=example,dc=com", "1 11 managers");

        directory.modify("ldapadd", "dn: uid=erin,ou=people,dc=example,dc=com\nobjectClass: inetOrgPerson\n"
                + "uid: erin\ncn: Erin Evans\nsn: Evans\n");
        // Adding a member modifies the group entry, which gives event type 1 with change type 11.
        directory.modify("ldapmodify", "dn: cn=developers,ou=groups,dc=example,dc=com\nchangetype: modify\n"
                + "add: member\nmember: uid=erin,ou=people,dc=example,dc=com\n");
        // A rename is reported under the new name, caroline.
        directory.modify("ldapmodify", "dn: uid=carol,ou=people,dc=example,dc=com\nchangetype: modrdn\n"
                + "newrdn: uid=caroline\ndeleteoldrdn: 1\n");
        directory.modify("ldapdelete", "uid=erin,ou=people,dc=example,dc=com\n");
        // take sorts the events, which is why "caroline" comes before "erin" whatever order the
        // server sends them in.
        assertEquals(List.of("1 10 caroline", "1 10 erin", "1 11 developers", "2 10 erin"), recorder.take(4));

        roleManager.removeNotificationListener(recorder);
        directory.describe("uid=dave,ou=people,dc=example,dc=com", "Manager");
        // A change after removal must bring no event within three seconds.
        assertNull(recorder.events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void listensOverLdaps() throws Exception {
        // the monitor reconnects after it subscribed the users: a new SSL connection of the configured protocol
        directory.trust("prefix/etc/dirsrv/slapd-sample/ca.crt");
        // The LDAPPort override replaces the plain port that roleManager sets first, and the SSL
        // protocol is fixed to TLSv1.2.
        RoleManagerLdap roleManager = directory.roleManager("389ds.properties", "com.ibm.lwi.ldap.ssl.enable", "true",
                "com.ibm.lwi.ldap.ssl.protocol", "TLSv1.2", "com.ibm.lwi.LDAPHost", "localhost",
                "com.ibm.lwi.LDAPPort", String.valueOf(directory.sslPort));
        Recorder recorder = new Recorder();
        roleManager.addNotificationListener(recorder);
        // A group event shows that the connection opened after the users were subscribed works
        // over SSL.
        recorder.awaitListening(directory, "cn=managers,ou=groups,dc=example,dc=com", "1 11 managers");
        roleManager.removeNotificationListener(recorder);
    }

    @Test
    public void serverWithoutPersistentSearchIsRejected() throws Exception {
        // A second directory on its own ports; the finally block stops it whether or not the
        // expected exception comes.
        SampleDirectory slapd = SampleDirectory.start(false);
        try {
            // Asks for persistent-search notification explicitly on a server that lacks it.
            RoleManagerLdap roleManager = slapd.roleManager("openldap-dn.properties",
                    "com.ibm.lwi.rolemanager.ldap.notification.method", "javax.naming.event");
            roleManager.addNotificationListener(new Recorder());
            fail();
        } catch (BadConfigurationException expected) {
        } finally {
            slapd.stop();
        }
    }
}
