package com.ibm.lwi.security.rolemanagers.ldap;

import com.ibm.lwi.security.ldap.LWICtxHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Hands out directory contexts whose connections come from JNDI's own LDAP
 * connection pool: closing a context gives its connection back to the pool.
 */
class DirContextPool {

    /**
     * Provider keys: the pool flag makes JNDI reuse connections, and the timeout is in
     * milliseconds.
     */
    private static final String POOL_KEY = "com.sun.jndi.ldap.connect.pool";
    private static final String TIMEOUT_KEY = "com.sun.jndi.ldap.connect.timeout";

    private static final Logger logger = Logger.getLogger(DirContextPool.class.getPackage().getName());
    private static final String CLASS_NAME = DirContextPool.class.getName();
    private static final Level FINER_LEVEL = Level.FINER;

    private final String alias;
    private final Hashtable<String, String> env;
    private final Control[] connCtls;
    private final LWICtxHandler.Protocol protocol;

    /**
     * @param alias - alias of the configuration
     * @param env - the environment of the pooled contexts (copied)
     * @param connCtls - connection request controls, or null
     * @param protocol - SSL protocol, or null for plain LDAP
     * @param timeout - connection timeout in milliseconds
     */
    DirContextPool(String alias, Hashtable<String, String> env, Control[] connCtls,
            LWICtxHandler.Protocol protocol, long timeout) {
        // The parameters are only built when FINER is on, which avoids converting the environment
        // on every construction.
        if (logger.isLoggable(FINER_LEVEL)) {
            Object[] params = {"alias: ", alias, " env: ", Utils.objectToString(env), " protocol: ", protocol,
                    " timeout: ", String.valueOf(timeout)};
            logger.entering(CLASS_NAME, "constructor", params);
        }
        this.alias = alias;
        // Copied, so later changes by the caller do not reach the pool and the pool keys do not
        // leak back.
        this.env = new Hashtable<String, String>(env);
        this.env.put(POOL_KEY, Utils.STR_TRUE);
        // Stored as a decimal string: 5000 becomes "5000", five seconds.
        this.env.put(TIMEOUT_KEY, String.valueOf(timeout));
        this.connCtls = connCtls;
        this.protocol = protocol;
        if (logger.isLoggable(FINER_LEVEL)) {
            logger.exiting(CLASS_NAME, "constructor");
        }
    }

    /**
     * @return a context on a pooled connection
     * @throws NamingException if no connection can be opened
     */
    LdapContext getConnection() throws NamingException {
        // Each call opens a new context that the caller owns. Closing it returns the connection to
        // the pool.
        return LWICtxHandler.getLdapContext(alias, env, connCtls, protocol);
    }
}
