/*
 * Turns an RFC 4515 filter string into an LdapFilter tree by recursive descent over one trimmed
 * text with a moving position. parseFilter resets that state, parseOne reads one bracketed filter
 * and any AND, OR or NOT children, and parseItem reads an attribute, its operator and its value,
 * turning \XX hex escapes into bytes. The text and pos fields are shared parse state, and
 * parseFilter, the only entry point, is synchronized around them.
 */
package com.ibm.lwi.security.ldap.parsing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses LDAP string filters (RFC 4515) into {@link LdapFilter}s that can be
 * matched against an entry's attributes.
 */
public class LdapFilterParser {

    private final boolean caseSensitive;

    /**
     * Set by parseFilter and advanced by every helper. error reports pos as an offset into the
     * trimmed text, not the original argument.
     */
    private String text;
    private int pos;

    /**
     * @param caseSensitive - whether the parsed filters compare values case-sensitively
     */
    public LdapFilterParser(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * @param filter - an RFC 4515 string filter
     * @return the parsed filter
     * @throws FilterParsingException if the filter is malformed
     */
    public synchronized LdapFilter parseFilter(String filter) throws FilterParsingException {
        if (filter == null) {
            throw new FilterParsingException("The filter is null.");
        }
        text = filter.trim();
        pos = 0;
        LdapFilter parsed = parseOne();
        // Rejects text after the outer filter, for example (a=1)(b=2) with no surrounding '&'.
        if (pos != text.length()) {
            throw error("unexpected text after the filter");
        }
        return parsed;
    }

    private LdapFilter parseOne() throws FilterParsingException {
        expect('(');
        LdapFilter parsed;
        char c = peek();
        if (c == '&' || c == '|') {
            pos++;
            List<LdapFilter> children = new ArrayList<LdapFilter>();
            // No whitespace is skipped here, so each child must start right after the operator or
            // after the previous ')'. An empty (&) or (|) fails below.
            while (peek() == '(') {
                children.add(parseOne());
            }
            if (children.isEmpty()) {
                throw error("'" + c + "' needs at least one filter");
            }
            parsed = new LdapFilter(c == '&' ? LdapFilter.Kind.AND : LdapFilter.Kind.OR, children, caseSensitive);
        } else if (c == '!') {
            pos++;
            List<LdapFilter> children = new ArrayList<LdapFilter>();
            children.add(parseOne());
            parsed = new LdapFilter(LdapFilter.Kind.NOT, children, caseSensitive);
        } else {
            parsed = parseItem();
        }
        expect(')');
        return parsed;
    }

    private LdapFilter parseItem() throws FilterParsingException {
        int start = pos;
        // The name ends at the first operator or bracket character and is trimmed. An
        // extensible-match ':' ends it too and then fails as an unsupported item.
        while (pos < text.length() && "=~<>():*".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String attribute = text.substring(start, pos).trim();
        if (attribute.isEmpty()) {
            throw error("missing attribute name");
        }
        LdapFilter.Kind kind;
        char c = peek();
        // '~', '>' and '<' must be followed directly by '='; any other character after the name is
        // rejected.
        if (c == '~' || c == '>' || c == '<') {
            pos++;
            expect('=');
            kind = c == '~' ? LdapFilter.Kind.APPROX : c == '>' ? LdapFilter.Kind.GREATER_OR_EQUAL
                    : LdapFilter.Kind.LESS_OR_EQUAL;
        } else if (c == '=') {
            pos++;
            kind = LdapFilter.Kind.EQUALITY;
        } else {
            throw error("unsupported filter item");
        }
        // the value runs to the closing bracket; unescaped '*' split substrings
        List<byte[]> parts = new ArrayList<byte[]>();
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        while (pos < text.length() && text.charAt(pos) != ')') {
            char v = text.charAt(pos++);
            if (v == '(') {
                throw error("unescaped '(' in a value");
            } else if (v == '*') {
                // A '*' is accepted only in equality values, where it separates substring parts.
                if (kind != LdapFilter.Kind.EQUALITY) {
                    throw error("'*' in an ordering or approximate value");
                }
                parts.add(part.toByteArray());
                part.reset();
            } else if (v == '\\') {
                // An escape needs two more characters, read as one hex byte; for example, \2a
                // writes a literal '*' byte that does not split the value.
                if (pos + 2 > text.length()) {
                    throw error("incomplete escape");
                }
                try {
                    part.write(Integer.parseInt(text.substring(pos, pos + 2), 16));
                } catch (NumberFormatException nfe) {
                    throw error("bad escape \\" + text.substring(pos, pos + 2));
                }
                pos += 2;
            } else {
                // a character beyond the BMP is two chars
                int end = Character.isHighSurrogate(v) && pos < text.length() ? pos + 1 : pos;
                // Every other character is re-encoded as UTF-8, so plain text and hex escapes
                // build one byte stream, which LdapFilter decodes again.
                byte[] bytes = text.substring(pos - 1, end).getBytes(StandardCharsets.UTF_8);
                part.write(bytes, 0, bytes.length);
                pos = end;
            }
        }
        parts.add(part.toByteArray());
        // One part means no '*' was seen, so the operator's own kind stands.
        if (parts.size() == 1) {
            return new LdapFilter(kind, attribute, parts, caseSensitive);
        }
        // A value of exactly '*' gives two empty parts and becomes a presence test. Values such as
        // a*, *a or a**b become SUBSTRINGS, with empty parts at the open ends.
        if (parts.size() == 2 && parts.get(0).length == 0 && parts.get(1).length == 0) {
            return new LdapFilter(LdapFilter.Kind.PRESENT, attribute, parts, caseSensitive);
        }
        return new LdapFilter(LdapFilter.Kind.SUBSTRINGS, attribute, parts, caseSensitive);
    }

    /**
     * Truncated input such as (cn=x fails here with 'unexpected end' instead of an index error.
     */
    private char peek() throws FilterParsingException {
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        return text.charAt(pos);
    }

    private void expect(char c) throws FilterParsingException {
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    /**
     * The message quotes the trimmed text and the value of pos when the error was raised.
     */
    private FilterParsingException error(String what) {
        return new FilterParsingException("Malformed LDAP filter \"" + text + "\" at " + pos + ": " + what + ".");
    }
}
