/*
 * Starts a slapd instance with LDAPS for the class and builds role managers from
 * openldap-dn.properties with overrides. The tests cover admin binds with {xor}-encoded passwords,
 * connection pooling and connection closing measured through the server's monitor counters, and
 * queries over LDAPS. Malformed settings are expected to fail when the role manager is created,
 * and a wrong but well-formed password only on the first query.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.exceptions.ConnectionFailedException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connection options: admin bind with an encoded password, the connection
 * pool and SSL, against the sample directory.
 */
public class ConnectionOptionsTest {

    private static final String ADMIN = "com.ibm.lwi.LDAPAdminUser";
    private static final String PASSWORD = "com.ibm.lwi.LDAPAdminPassword";
    private static final String POOL = "com.ibm.lwi.ldap.rm.connect.pool";
    private static final String SSL = "com.ibm.lwi.ldap.ssl.enable";
    private static final String PROTOCOL = "com.ibm.lwi.ldap.ssl.protocol";

    private static SampleDirectory directory;

    @BeforeClass
    public static void start() throws Exception {
        // true takes a second free port for LDAPS, which queriesOverLdaps uses.
        directory = SampleDirectory.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        directory.stop();
    }

    private static RoleManagerLdap roleManager(String... overrides) throws Exception {
        return directory.roleManager("openldap-dn.properties", overrides);
    }

    @Test
    public void bindsAsAdminWithTheEncodedPassword() throws Exception {
        // {xor}LDo8LTor is "secret"
        assertEquals(4, roleManager(ADMIN, "cn=admin,dc=example,dc=com", PASSWORD, "{xor}LDo8LTor").getUsers().length);
        // Without overrides, the sample file's own bind settings are enough to list the four
        // users.
        assertEquals(4, roleManager().getUsers().length);
    }

    @Test
    public void wrongOrBadlyEncodedPasswordsFail() throws Exception {
        // {xor}KC0wMTg= is "wrong"
        RoleManagerLdap wrong = roleManager(ADMIN, "cn=admin,dc=example,dc=com", PASSWORD, "{xor}KC0wMTg=");
        try {
            wrong.getUsers();
            fail();
        } catch (ConnectionFailedException expected) {
        }
        // A password without the {xor} prefix, and one whose prefix is followed by non-Base64
        // text, are both rejected at construction.
        for (String bad : new String[] {"secret", "{xor}not base64!"}) {
            try {
                roleManager(ADMIN, "cn=admin,dc=example,dc=com", PASSWORD, bad);
                fail(bad);
            } catch (BadConfigurationException expected) {
            }
        }
    }

    /** The number of connections slapd has accepted since it started ("Total"), or has open ("Current"). */
    private static int connections(String counter) throws Exception {
        // Each call opens its own anonymous JNDI connection on the plain port, and this connection
        // is itself counted by the server.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + directory.port);
        InitialDirContext monitor = new InitialDirContext(env);
        try {
            // The monitor entries keep their count in monitorCounter as a string.
            return Integer.parseInt((String) monitor.getAttributes("cn=" + counter + ",cn=Connections,cn=Monitor",
                    new String[] {"monitorCounter"}).get("monitorCounter").get());
        } finally {
            monitor.close();
        }
    }

    private static int connectionsForFiveQueries(RoleManagerLdap roleManager) throws Exception {
        int before = connections("Total");
        for (int i = 0; i < 5; i++) {
            assertEquals(4, roleManager.getUsers().length);
        }
        // less the connection that reads the count
        return connections("Total") - before - 1;
    }

    @Test
    public void thePoolReusesOneConnection() throws Exception {
        assertEquals(1, connectionsForFiveQueries(roleManager(POOL, "true")));
        assertEquals(5, connectionsForFiveQueries(roleManager(POOL, "false")));
        try {
            // With pooling on, a non-numeric connect timeout is rejected.
            roleManager(POOL, "true", "com.ibm.lwi.ldap.rm.connect.timeout", "soon");
            fail();
        } catch (BadConfigurationException expected) {
        }
    }

    @Test
    public void lookupsCloseTheirConnections() throws Exception {
        // by the name filters, and by scanning all users and groups, where the first one matches
        RoleManagerLdap byFilter = roleManager();
        RoleManagerLdap byScan = directory.roleManager("openldap-memberuid.properties");
        // Current counts the reading connection both times, so equal counts mean each of the four
        // lookups closed its connection.
        int before = connections("Current");
        byFilter.getUserInfo("alice");
        byFilter.getGroupInfo("developers");
        byScan.getUserInfo("alice");
        byScan.getGroupInfo("staff");
        // time for slapd to see the connections closed (not long: a garbage collection would close them too)
        Thread.sleep(300);
        assertEquals(before, connections("Current"));
    }

    @Test
    public void queriesOverLdaps() throws Exception {
        // Sets JVM-wide trust store properties, which stay set for every later SSL connection in
        // this JVM.
        directory.trust("cert.pem");
        String port = String.valueOf(directory.sslPort);
        // roleManager sets the plain port first and the overrides are applied afterwards, so this
        // LDAPPort override wins.
        assertEquals(4, roleManager(SSL, "true", "com.ibm.lwi.LDAPPort", port).getUsers().length);
        assertEquals(3, roleManager(SSL, "true", PROTOCOL, "TLSv1.2", "com.ibm.lwi.LDAPPort", port).getGroups().length);
        // A non-boolean SSL flag and an unknown protocol name must each fail at construction.
        for (String[] bad : new String[][] {{SSL, "yes"}, {SSL, "true", PROTOCOL, "SSLv9"}}) {
            try {
                roleManager(bad);
                fail(String.join(" ", bad));
            } catch (BadConfigurationException expected) {
            }
        }
    }
}
