/*
 * A parsed LDAP filter held as a tree. AND, OR and NOT nodes hold child filters. Leaf nodes hold
 * an attribute name and its asserted value, kept as UTF-8 strings and also as the raw bytes of the
 * first part. matches evaluates the tree recursively against one entry's JNDI Attributes.
 * getAttributes walks the same tree to collect the names the leaves test. LdapFilterParser builds
 * instances through the package-private constructors.
 */
package com.ibm.lwi.security.ldap.parsing;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * A parsed LDAP filter, made by {@link LdapFilterParser}, that evaluates on an
 * entry's attributes.
 */
public class LdapFilter {

    /**
     * The parser turns an equality value containing '*' into PRESENT or SUBSTRINGS; the other leaf
     * kinds come straight from the operator.
     */
    enum Kind {
        AND, OR, NOT, EQUALITY, PRESENT, SUBSTRINGS, GREATER_OR_EQUAL, LESS_OR_EQUAL, APPROX
    }

    private final Kind kind;
    /**
     * Controls EQUALITY, SUBSTRINGS and the non-numeric fallback of the ordering tests; APPROX
     * ignores case either way.
     */
    private final boolean caseSensitive;
    private final List<LdapFilter> children;
    private final String attribute;
    /** the value, or for substrings the parts between the '*'s: initial, any..., final */
    private final List<String> values;
    /** the value's bytes, for binary attribute values */
    private final byte[] bytes;

    /**
     * Composite node: attribute, values and bytes stay null, and collectAttributes tells the two
     * node types apart by whether children is null.
     */
    LdapFilter(Kind kind, List<LdapFilter> children, boolean caseSensitive) {
        this.kind = kind;
        this.children = children;
        this.attribute = null;
        this.values = null;
        this.bytes = null;
        this.caseSensitive = caseSensitive;
    }

    /**
     * Leaf node: each byte part is decoded as UTF-8 into values, while bytes keeps only the first
     * part, which is the whole value when there is just one part. parts must not be empty, or
     * get(0) throws.
     */
    LdapFilter(Kind kind, String attribute, List<byte[]> parts, boolean caseSensitive) {
        this.kind = kind;
        this.children = null;
        this.attribute = attribute;
        this.values = new ArrayList<String>();
        for (byte[] part : parts) {
            values.add(new String(part, StandardCharsets.UTF_8));
        }
        this.bytes = parts.get(0);
        this.caseSensitive = caseSensitive;
    }

    /**
     * @return the names of the attributes the filter tests, each once
     */
    public String[] getAttributes() {
        Set<String> names = new LinkedHashSet<String>();
        collectAttributes(names);
        return names.toArray(new String[names.size()]);
    }

    private void collectAttributes(Set<String> names) {
        // A leaf adds its attribute unless a name differing only in case is already present, so
        // (&(cn=a)(CN=b)) yields just cn, in first-seen order.
        if (children == null) {
            for (String name : names) {
                if (name.equalsIgnoreCase(attribute)) {
                    return;
                }
            }
            names.add(attribute);
        } else {
            for (LdapFilter child : children) {
                child.collectAttributes(names);
            }
        }
    }

    /**
     * @param entry - the attributes of an entry
     * @return whether the entry matches the filter
     * @throws NamingException if a value cannot be read
     */
    public boolean matches(Attributes entry) throws NamingException {
        switch (kind) {
        case AND:
            for (LdapFilter child : children) {
                if (!child.matches(entry)) {
                    return false;
                }
            }
            return true;
        case OR:
            for (LdapFilter child : children) {
                if (child.matches(entry)) {
                    return true;
                }
            }
            return false;
        case NOT:
            return !children.get(0).matches(entry);
        default:
            // A missing or value-less attribute fails every leaf, PRESENT included, so a NOT over
            // such a leaf matches.
            Attribute attr = entry == null ? null : entry.get(attribute);
            if (attr == null || attr.size() == 0) {
                return false;
            }
            if (kind == Kind.PRESENT) {
                return true;
            }
            // A multi-valued attribute matches when any one of its values matches.
            NamingEnumeration<?> all = attr.getAll();
            while (all.hasMore()) {
                if (matchesValue(all.next())) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean matchesValue(Object value) {
        // Binary values can match only EQUALITY, compared byte for byte with the first part;
        // ordering, approximate and substring tests never match a byte[] value.
        if (value instanceof byte[]) {
            return kind == Kind.EQUALITY && Arrays.equals((byte[]) value, bytes);
        }
        String actual = String.valueOf(value);
        switch (kind) {
        case EQUALITY:
            return caseSensitive ? actual.equals(values.get(0)) : actual.equalsIgnoreCase(values.get(0));
        case APPROX:
            // Both sides are trimmed, whitespace runs become one space, and case is ignored, so '
            // John   Smith ' matches 'john smith'.
            return squeeze(actual).equalsIgnoreCase(squeeze(values.get(0)));
        case GREATER_OR_EQUAL:
            return compare(actual, values.get(0)) >= 0;
        case LESS_OR_EQUAL:
            return compare(actual, values.get(0)) <= 0;
        default:
            // Only SUBSTRINGS gets here, because PRESENT returned earlier. The value is
            // lower-cased here and each part through fold, so both sides are compared in one case.
            return matchesSubstrings(caseSensitive ? actual : actual.toLowerCase());
        }
    }

    private boolean matchesSubstrings(String actual) {
        // The parts are initial, any..., final, with an empty string for an open end. For a*b*c
        // against axbyc: initial a sets from to 1, b is found at 2 so from becomes 3, and c must
        // end the value.
        int last = values.size() - 1;
        String initial = fold(values.get(0));
        String end = fold(values.get(last));
        if (!actual.startsWith(initial)) {
            return false;
        }
        int from = initial.length();
        for (int i = 1; i < last; i++) {
            String any = fold(values.get(i));
            int at = actual.indexOf(any, from);
            if (at < 0) {
                return false;
            }
            from = at + any.length();
        }
        // The length check keeps the final part from overlapping text already consumed. For ab*b
        // against ab, from is 2 but 2-1=1, which is less than 2, so there is no match.
        return actual.length() - end.length() >= from && actual.endsWith(end);
    }

    private int compare(String actual, String asserted) {
        try {
            // When both values parse as integers they compare numerically, so 9 is less than 10.
            // Otherwise the untrimmed strings compare lexicographically, where '9' sorts after
            // '10'.
            return new BigInteger(actual.trim()).compareTo(new BigInteger(asserted.trim()));
        } catch (NumberFormatException notNumbers) {
            return caseSensitive ? actual.compareTo(asserted) : actual.compareToIgnoreCase(asserted);
        }
    }

    private String fold(String value) {
        return caseSensitive ? value : value.toLowerCase();
    }

    private static String squeeze(String value) {
        return value.trim().replaceAll("\\s+", " ");
    }
}
