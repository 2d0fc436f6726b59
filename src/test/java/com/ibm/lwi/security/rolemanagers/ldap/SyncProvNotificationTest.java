package com.ibm.lwi.security.rolemanagers.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Change notification, method sync.prov, against slapd's syncprov overlay.
 */
public class SyncProvNotificationTest {

    private static SampleDirectory directory;

    @BeforeClass
    public static void start() throws Exception {
        directory = SampleDirectory.start(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        directory.stop();
    }

    /** Collects the events it is handed, as "eventType changeType changeInfo". */
    static class Recorder implements INotificationListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void handleNotification(INotificationEvent event) {
            events.add(event.getEventType() + " " + event.getChangeType() + " " + event.getChangeInfo());
        }

        List<String> take(int count) throws InterruptedException {
            List<String> taken = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                String event = events.poll(30, TimeUnit.SECONDS);
                if (event == null) {
                    fail("only " + taken);
                }
                taken.add(event);
            }
            Collections.sort(taken);
            return taken;
        }
    }

    /**
     * The connections on which a search runs after an earlier one ended: the
     * listeners' sync searches, which follow their count of the existing entries.
     */
    private static int syncSearches() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + directory.port);
        InitialDirContext monitor = new InitialDirContext(env);
        int count = 0;
        try {
            SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0,
                    new String[] {"monitorConnectionOpsExecuting", "monitorConnectionOpsCompleted"}, false, false);
            NamingEnumeration<SearchResult> connections = monitor.search("cn=Connections,cn=Monitor",
                    "(objectClass=monitorConnection)", controls);
            while (connections.hasMore()) {
                Attributes ops = connections.next().getAttributes();
                if (!"0".equals(ops.get("monitorConnectionOpsExecuting").get())
                        && !"0".equals(ops.get("monitorConnectionOpsCompleted").get())) {
                    count++;
                }
            }
        } finally {
            monitor.close();
        }
        return count;
    }

    private static void awaitSyncSearches(int count) throws Exception {
        for (int i = 0; i < 300 && syncSearches() < count; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void listenersReceiveChangesUntilRemoved() throws Exception {
        RoleManagerLdap roleManager = directory.roleManager("openldap-dn.properties");
        Recorder recorder = new Recorder();
        int running = syncSearches();
        roleManager.addNotificationListener(recorder);
        awaitSyncSearches(running + 2);

        directory.modify("ldapadd", "dn: uid=erin,ou=people,dc=example,dc=com\nobjectClass: inetOrgPerson\n"
                + "uid: erin\ncn: Erin Evans\nsn: Evans\n");
        directory.modify("ldapmodify", "dn: cn=managers,ou=groups,dc=example,dc=com\nchangetype: modify\n"
                + "add: member\nmember: uid=erin,ou=people,dc=example,dc=com\n");
        directory.modify("ldapdelete", "uid=erin,ou=people,dc=example,dc=com\n");
        assertEquals(List.of("1 10 erin", "1 11 managers", "2 10 erin"), recorder.take(3));

        roleManager.removeNotificationListener(recorder);
        directory.modify("ldapmodify", "dn: uid=dave,ou=people,dc=example,dc=com\nchangetype: modify\n"
                + "replace: description\ndescription: Manager\n");
        assertNull(recorder.events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void listenerErrors() throws Exception {
        RoleManagerLdap roleManager = directory.roleManager("openldap-dn.properties");
        try {
            roleManager.addNotificationListener(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Recorder added = new Recorder();
        roleManager.addNotificationListener(added);
        try {
            roleManager.removeNotificationListener(new Recorder());
            fail();
        } catch (NotificationListenerNotFoundException expected) {
        }
        roleManager.removeNotificationListener(added);

        RoleManagerLdap unknownMethod = directory.roleManager("openldap-dn.properties",
                "com.ibm.lwi.rolemanager.ldap.notification.method", "carrier.pigeon");
        try {
            unknownMethod.addNotificationListener(new Recorder());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
