package com.ibm.lwi.security.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

/**
 * Opens the LDAP contexts of the LWI security components.
 */
public class LWICtxHandler {

    /**
     * A JNDI environment key that names the class whose static getDefault() supplies the
     * connection sockets.
     */
    private static final String SOCKET_FACTORY = "java.naming.ldap.factory.socket";
    /**
     * The Context.SECURITY_PROTOCOL value that makes the LDAP provider use SSL.
     */
    private static final String SSL_SECURITY_PROTOCOL = "ssl";

    /**
     * The SSL protocols a connection can be opened with, by their SSLContext names.
     */
    public enum Protocol {
        /**
         * Constant names must stay equal to the nested factory class names, because getLdapContext
         * builds the class name from name(). For example, TLSv1_2 selects
         * ProtocolSocketFactory$TLSv1_2 and opens SSLContext "TLSv1.2".
         */
        SSL("SSL"), SSLv3("SSLv3"), TLS("TLS"), TLSv1("TLSv1"), TLSv1_1("TLSv1.1"),
        TLSv1_2("TLSv1.2"), TLSv1_3("TLSv1.3");

        private final String contextName;

        Protocol(String contextName) {
            this.contextName = contextName;
        }

        @Override
        public String toString() {
            return contextName;
        }

        /**
         * @param name - an SSLContext protocol name, such as SSL or TLSv1.2
         * @throws UnsupportedOperationException if no protocol has that name
         */
        public static Protocol parseProtocol(String name) {
            // Matching trims and ignores case but uses the SSLContext name, so " tlsv1.2 " gives
            // TLSv1_2 while "TLSv1_2" is rejected. Null never matches.
            String trimmed = name == null ? null : name.trim();
            for (Protocol protocol : values()) {
                if (protocol.contextName.equalsIgnoreCase(trimmed)) {
                    return protocol;
                }
            }
            // The message shows the name as given, before trimming.
            throw new UnsupportedOperationException("Unsupported SSL protocol: " + name);
        }
    }

    /**
     * Opens an LDAP context.
     *
     * @param alias - the alias of the configuration the environment comes from
     * @param env - the JNDI environment
     * @param connCtls - the connection request controls, or null
     * @param protocol - the SSL protocol, or null for plain LDAP
     * @return the opened context
     * @throws NamingException if the context cannot be opened
     */
    public static LdapContext getLdapContext(String alias, Hashtable<String, String> env, Control[] connCtls,
            Protocol protocol) throws NamingException {
        // Without a protocol the environment is used unchanged, and no socket factory is set.
        if (protocol == null) {
            return new InitialLdapContext(env, connCtls);
        }
        // The SSL keys go into a copy, so the caller's table, such as DirContextPool's, is left
        // unchanged.
        Hashtable<String, String> sslEnv = new Hashtable<String, String>(env);
        sslEnv.put(Context.SECURITY_PROTOCOL, SSL_SECURITY_PROTOCOL);
        // JNDI calls the factory for each connection the context opens, later ones too
        sslEnv.put(SOCKET_FACTORY, ProtocolSocketFactory.class.getName() + '$' + protocol.name());
        return new InitialLdapContext(sslEnv, connCtls);
    }

    /**
     * The SSL socket factory JNDI uses: an SSLContext of the connection's
     * protocol, trusting what the JVM's trust store settings trust.
     */
    public static class ProtocolSocketFactory extends SocketFactory {

        private final SocketFactory delegate;

        /**
         * Private, so instances only come from forProtocol.
         */
        private ProtocolSocketFactory(SocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Runs on every getDefault() call, so each call creates and initialises a new SSLContext.
         */
        static SocketFactory forProtocol(Protocol protocol) {
            try {
                SSLContext context = SSLContext.getInstance(protocol.toString());
                // The nulls select the JVM's default key managers, trust managers and random
                // source.
                context.init(null, null, null);
                return new ProtocolSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException gse) {
                // A protocol the JVM lacks fails here. It is rethrown unchecked because
                // getDefault() declares nothing.
                throw new IllegalStateException(gse);
            }
        }

        /**
         * The LDAP provider asks for an unconnected socket when a connect timeout is set, as
         * DirContextPool sets one. SocketFactory's own version of this method throws instead.
         */
        @Override
        public Socket createSocket() throws IOException {
            return delegate.createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return delegate.createSocket(address, port, localAddress, localPort);
        }

        /* JNDI knows a socket factory by the name of a class with a getDefault() method alone: one for each protocol */
        public static class SSL { public static SocketFactory getDefault() { return forProtocol(Protocol.SSL); } }
        public static class SSLv3 { public static SocketFactory getDefault() { return forProtocol(Protocol.SSLv3); } }
        public static class TLS { public static SocketFactory getDefault() { return forProtocol(Protocol.TLS); } }
        public static class TLSv1 { public static SocketFactory getDefault() { return forProtocol(Protocol.TLSv1); } }
        public static class TLSv1_1 { public static SocketFactory getDefault() { return forProtocol(Protocol.TLSv1_1); } }
        public static class TLSv1_2 { public static SocketFactory getDefault() { return forProtocol(Protocol.TLSv1_2); } }
        public static class TLSv1_3 { public static SocketFactory getDefault() { return forProtocol(Protocol.TLSv1_3); } }
    }
}
