/*
 * Starts one plain slapd instance and two role managers shared by every test. In dnForm, group
 * members are listed by DN; in memberUidForm, they are listed by uid, with primary groups. The
 * tests check listings, direct and nested membership, user and group details, icons from an LDAP
 * attribute or a URL template, registered names, null results for unknown names, and rejection of
 * bad settings. Results are compared after sorting, so the order the role manager returns is never
 * asserted. The group added in namesGroupsByTheirDnWithoutANameAttribute stays for the rest of the
 * class; other tests still hold only because their group filters leave that class of entry out.
 */
package com.ibm.lwi.security.rolemanagers.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.lwi.security.exceptions.BadConfigurationException;
import com.ibm.lwi.security.interfaces.IGroupInfo;
import com.ibm.lwi.security.interfaces.IRoleManager;
import com.ibm.lwi.security.interfaces.IUserInfo;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The directory queries, through the role manager as the LWI runtime calls it,
 * against the sample directory in both group forms.
 */
public class RoleManagerLdapTest {

    /**
     * Lowercase hex in 8-4-4-4-12 groups.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private static SampleDirectory directory;
    private static RoleManagerLdap dnForm;
    private static RoleManagerLdap memberUidForm;

    @BeforeClass
    public static void start() throws Exception {
        directory = SampleDirectory.start(false);
        dnForm = directory.roleManager("openldap-dn.properties");
        memberUidForm = directory.roleManager("openldap-memberuid.properties");
    }

    @AfterClass
    public static void stop() throws Exception {
        directory.stop();
    }

    private static void assertNames(String[] actual, String... expected) {
        // Cloning keeps the role manager's own array unsorted, and a null result passes through so
        // that it can be asserted against.
        String[] sorted = actual == null ? null : actual.clone();
        if (sorted != null) {
            Arrays.sort(sorted);
        }
        assertArrayEquals(expected, sorted);
    }

    @Test
    public void listsUsersAndGroups() {
        IRoleManager roleManager = dnForm;
        assertNames(roleManager.getUsers(), "alice", "bob", "carol", "dave");
        assertNames(roleManager.getGroups(), "developers", "engineering", "managers");
        assertNames(memberUidForm.getGroups(), "ops", "qa", "staff");
    }

    @Test
    public void resolvesMemberDnsDirectAndNested() {
        assertNames(dnForm.getGroupsByUser("alice", false), "developers");
        // Alice is in developers, and developers is a member of engineering, so the nested lookup
        // adds engineering.
        assertNames(dnForm.getGroupsByUser("alice", true), "developers", "engineering");
        // The overload without a flag resolves nested groups, and the login name is matched
        // without regard to case.
        assertNames(dnForm.getGroupsByUser("ALICE"), "developers", "engineering");
        assertNames(dnForm.getUsersByGroup("engineering", false), "carol");
        // The nested lookup adds alice and bob through developers, on top of carol, the direct
        // member.
        assertNames(dnForm.getUsersByGroup("engineering", true), "alice", "bob", "carol");
        assertNames(dnForm.getGroupsByGroup("engineering"), "developers");
        // A group with no member groups gives null, not an empty array.
        assertNull(dnForm.getGroupsByGroup("developers"));
    }

    @Test
    public void resolvesMemberUidsWithPrimaryGroups() {
        // direct: SearchEngine's groupsByMembers and usersByGroupId filters
        assertNames(memberUidForm.getGroupsByUser("alice", false), "qa", "staff");
        // Dave is in only one group, ops.
        assertNames(memberUidForm.getGroupsByUser("dave", false), "ops");
        assertNames(memberUidForm.getUsersByGroup("staff", false), "alice", "bob", "carol");
        assertNames(memberUidForm.getUsersByGroup("ops", false), "dave");
        // nested: the membership graph, primary groups included
        assertNames(memberUidForm.getGroupsByUser("carol", true), "qa", "staff");
        assertNames(memberUidForm.getUsersByGroup("qa", true), "alice", "carol");
    }

    @Test
    public void returnsUserAndGroupInfo() {
        IUserInfo alice = dnForm.getUserInfo("alice");
        assertEquals("Alice Archer", alice.getFullName());
        assertEquals("alice@example.com", alice.getEmail());
        assertEquals("Team lead", alice.getDescription());
        assertEquals("+1 555 0101", alice.getPhoneNumber());
        assertEquals("+1 555 0201", alice.getMobilePhoneNumber());
        assertEquals("+1 555 0301", alice.getPagerNumber());
        // The identifier is formatted as a UUID, not returned as raw bytes.
        assertTrue(alice.getUniqueIdentifier().matches(UUID));
        assertEquals("Alice A.", alice.getRegisteredName());
        assertEquals(IUserInfo.Scope.USER_SCOPE_LDAP, alice.getScope());
        // A 4 by 3 icon, read from alice's entry.
        assertEquals(4, alice.getIcon().getWidth(null));
        assertEquals(3, alice.getIcon().getHeight(null));
        IUserInfo carol = dnForm.getUserInfo("carol");
        // Without a registered-name value, the login name is returned; carol also has no icon, so
        // getIcon gives null.
        assertEquals("carol", carol.getRegisteredName());
        assertNull(carol.getIcon());

        IGroupInfo developers = dnForm.getGroupInfo("developers");
        assertEquals("Writes the code", developers.getDescription());
        assertTrue(developers.getUniqueIdentifier().matches(UUID));
        assertEquals("Development team", developers.getRegisteredName());
        assertEquals(IGroupInfo.Scope.GROUP_SCOPE_LDAP, developers.getScope());
        // Like users, a group without a registered-name value falls back to its own name.
        assertEquals("managers", dnForm.getGroupInfo("managers").getRegisteredName());
        // memberUid form: no name filters, users and groups found by scanning
        assertEquals("Bob Baker", memberUidForm.getUserInfo("bob").getFullName());
        assertEquals("Primary group of alice and bob", memberUidForm.getGroupInfo("staff").getDescription());
    }

    @Test
    public void readsTheIconFromTheUrlTemplate() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the template is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // an image as wide as the name in the path is long
            String name = exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(name.length(), 2, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // The template's <login> is filled from the uid attribute, so carol's icon is 5 wide
            // and dave's is 4.
            RoleManagerLdap roleManager = directory.roleManager("openldap-dn.properties",
                    "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url.enable", "true",
                    "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/icons/<login>.png",
                    "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.attr.login", "uid");
            assertEquals(5, roleManager.getUserInfo("carol").getIcon().getWidth(null));
            assertEquals(4, roleManager.getUserInfo("dave").getIcon().getWidth(null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void namesGroupsByTheirDnWithoutANameAttribute() throws Exception {
        // a group of unique names, which the other role managers' filters leave out
        directory.modify("ldapadd", "dn: cn=sales\\, east,ou=groups,dc=example,dc=com\nobjectClass: groupOfUniqueNames\n"
                + "cn: sales, east\nuniqueMember: uid=alice,ou=people,dc=example,dc=com\n");
        // A null value drops the key, so with no group filter and no groupName attribute the group
        // is named by its DN's RDN value, comma included.
        RoleManagerLdap roleManager = directory.roleManager("openldap-dn.properties",
                "com.ibm.lwi.rolemanager.ldap.filters.usergroup", "(objectClass=groupOfUniqueNames)",
                "com.ibm.lwi.rolemanager.ldap.filters.group", null, "com.ibm.lwi.rolemanager.ldap.names.groupName", null,
                "com.ibm.lwi.rolemanager.ldap.names.memberAttribute", "uniqueMember");
        assertNames(roleManager.getGroups(), "sales, east");
        assertNotNull(roleManager.getGroupInfo("sales, east"));
    }

    @Test
    public void returnsRegisteredNamesOrTheNameItself() {
        // A registered name is returned where one is set; otherwise the login or group name comes
        // back, as for dave and engineering.
        assertEquals("Alice A.", dnForm.getUserRegisteredName("alice"));
        assertEquals("dave", dnForm.getUserRegisteredName("dave"));
        assertEquals("Development team", dnForm.getGroupRegisteredName("developers"));
        assertEquals("engineering", dnForm.getGroupRegisteredName("engineering"));
        // An unknown user gives null, not its own name.
        assertNull(dnForm.getUserRegisteredName("nobody"));
    }

    @Test
    public void unknownNamesGiveNull() {
        // Unknown names give null in both forms and for every kind of lookup, not an exception.
        assertNull(dnForm.getUserInfo("nobody"));
        assertNull(dnForm.getGroupInfo("nobody"));
        assertNull(memberUidForm.getUserInfo("nobody"));
        assertNull(dnForm.getGroupsByUser("nobody", true));
        assertNull(memberUidForm.getUsersByGroup("nobody", false));
    }

    @Test
    public void emptyGroupNameIsRejectedWithTheBundleMessage() {
        try {
            dnForm.getUsersByGroup("", true);
            fail();
        } catch (IllegalArgumentException iae) {
            // The text comes from the resource bundle, so rewording the bundle entry breaks this
            // test.
            assertEquals("ALR1166E: The group name must not be empty.", iae.getMessage());
        }
    }

    @Test
    public void badConfigurationIsRejected() throws Exception {
        // Each setting must fail construction: no host, no users filter, a non-boolean case flag,
        // or an empty item in the member attribute list.
        String[][] bad = {
            {"com.ibm.lwi.LDAPHost", null},
            {"com.ibm.lwi.rolemanager.ldap.filters.users", null},
            {"com.ibm.lwi.security.username.caseSensitive", "maybe"},
            {"com.ibm.lwi.rolemanager.ldap.names.memberAttribute", "member,,uniqueMember"},
        };
        for (String[] setting : bad) {
            try {
                directory.roleManager("openldap-dn.properties", setting);
                fail(setting[0] + "=" + setting[1]);
            } catch (BadConfigurationException expected) {
            }
        }
        // Invalid templates: an empty placeholder, an unclosed one, an unopened one, and a
        // placeholder other than <login>.
        for (String template : new String[] {"http://127.0.0.1/<>.png", "http://127.0.0.1/<login.png",
                "http://127.0.0.1/login>.png", "http://127.0.0.1/<other>.png"}) {
            try {
                directory.roleManager("openldap-dn.properties",
                        "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url.enable", "true",
                        "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.url", template,
                        "com.ibm.lwi.rolemanager.ldap.attributes.user.icon.attr.login", "uid");
                fail(template);
            } catch (BadConfigurationException expected) {
            }
        }
    }
}
