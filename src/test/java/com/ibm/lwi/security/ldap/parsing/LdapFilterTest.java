/*
 * Checks LdapFilterParser by parsing filter strings and evaluating each one against a single fixed
 * attribute set, USER. It covers every filter form the parser accepts, in both the
 * case-insensitive and the case-sensitive mode, along with the attribute list a parsed filter
 * reports and the rejection of malformed input. matches builds a new parser for every filter, so
 * no parser state carries from one case to the next.
 */
package com.ibm.lwi.security.ldap.parsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.Test;

/**
 * The filter rules NotificationMonitorAD's internal type detection rests on.
 */
public class LdapFilterTest {

    /**
     * The true flag makes this collection ignore case in attribute IDs, so "(OBJECTCLASS=USER)"
     * and "(SAMACCOUNTNAME=Alice)" find their attributes even with the case-sensitive parser.
     */
    private static final BasicAttributes USER = new BasicAttributes(true);
    static {
        // objectClass has several values, and a filter holds when any one of them matches, so
        // "(objectClass=user)" is true while "(objectClass=computer)" is false.
        BasicAttribute objectClass = new BasicAttribute("objectClass");
        for (String value : new String[] {"top", "person", "organizationalPerson", "user"}) {
            objectClass.add(value);
        }
        USER.put(objectClass);
        USER.put("sAMAccountName", "Alice");
        // The value contains the filter's special characters '(', ')' and '*', so a filter can
        // match them only through hex escapes such as \28, \29 and \2a.
        USER.put("cn", "Alice (Archer) *");
        // Lexically "1001" sorts before "999", so the passing "(uidNumber>=999)" shows that
        // ordering filters compare this value as a number.
        USER.put("uidNumber", "1001");
        // A binary value, matched byte by byte through escapes; the two-byte "\01\ab" fails
        // because equality needs the whole value.
        USER.put("objectGUID", new byte[] {1, (byte) 0xab, 0x28});
    }

    private static boolean matches(boolean caseSensitive, String filter) throws Exception {
        return new LdapFilterParser(caseSensitive).parseFilter(filter).matches(USER);
    }

    /**
     * Each filter string serves as the assertion message, so a failure names the case that broke.
     */
    private static void assertMatches(boolean expected, boolean caseSensitive, String... filters) throws Exception {
        for (String filter : filters) {
            assertEquals(filter, expected, matches(caseSensitive, filter));
        }
    }

    @Test
    public void eachFormMatchesAndFails() throws Exception {
        // "(cn~=...)" still matches with other letter case and a doubled space, and
        // "(sAMAccountName=alice)" inside the OR matches only because this parser ignores the case
        // of values.
        assertMatches(true, false, "(objectClass=user)", "(OBJECTCLASS=USER)", "(sAMAccountName=*)",
                "(cn=Al*)", "(cn=*\\2a)", "(cn=*\\28Arch*\\29*)", "(cn=Alice \\28Archer\\29 \\2a)", "(uidNumber>=999)",
                "(uidNumber<=1001)", "(cn~=alice  \\28archer\\29 \\2a)", "(objectGUID=\\01\\ab\\28)",
                "(&(objectClass=user)(!(objectClass=computer)))", "(|(objectClass=group)(sAMAccountName=alice))",
                "(sAMAccountName>=Ab)");
        // A substring's first part anchors at the start of the value and its last part at the end,
        // so "(cn=Archer*)" and "(cn=*Alice)" fail.
        assertMatches(false, false, "(objectClass=group)", "(mail=*)", "(cn=*Baker*)", "(cn=Archer*)",
                "(cn=*Alice)", "(uidNumber>=1002)", "(uidNumber<=999)", "(objectGUID=\\01\\ab)",
                "(&(objectClass=user)(objectClass=computer))", "(|(objectClass=group)(mail=*))",
                "(!(objectClass=user))");
    }

    @Test
    public void caseSensitiveParserComparesValuesExactly() throws Exception {
        assertMatches(true, true, "(sAMAccountName=Alice)", "(SAMACCOUNTNAME=Alice)", "(cn=Alice*)");
        // The attribute names are still found, but the values differ from "Alice" in case and so
        // do not match.
        assertMatches(false, true, "(sAMAccountName=alice)", "(cn=alice*)", "(sAMAccountName<=Ab)");
    }

    @Test
    public void namesTheTestedAttributesOnce() throws Exception {
        LdapFilter filter = new LdapFilterParser(false).parseFilter(
                "(&(objectClass=user)(!(objectclass=computer))(|(mail=*)(cn=a*)))");
        // Each attribute appears once, in order of first appearance, including those under NOT and
        // OR; "objectclass" merges into the first spelling, "objectClass".
        assertArrayEquals(new String[] {"objectClass", "mail", "cn"}, filter.getAttributes());
    }

    @Test
    public void malformedFiltersAreRejected() {
        // The cases cover an empty filter, missing or extra parentheses, an empty AND, a missing
        // attribute, an unescaped paren, short and non-hex escapes, a wildcard in an ordering
        // filter and an extensible match.
        for (String filter : new String[] {"", "objectClass=user", "(objectClass=user", "(&)", "(=user)",
                "(cn=a(b)", "(cn=\\4)", "(cn=\\zz)", "(uidNumber>=1*)", "(cn:dn:=x)", "(cn=a))"}) {
            try {
                new LdapFilterParser(false).parseFilter(filter);
                // fail raises an AssertionError, which this catch does not take, so an accepted
                // filter fails the test under its own name.
                fail(filter);
            } catch (FilterParsingException expected) {
            }
        }
    }
}
