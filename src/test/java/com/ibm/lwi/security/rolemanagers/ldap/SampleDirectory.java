package com.ibm.lwi.security.rolemanagers.ldap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * The sample directory for the tests: slapd, 389 Directory Server or Samba AD,
 * started through the project's script (on free ports where it can be chosen),
 * and role managers configured on it from the sample properties.
 */
class SampleDirectory {

    /**
     * Numbers the aliases, so role managers in the same JVM never share system properties.
     */
    private static final AtomicInteger ALIASES = new AtomicInteger();

    final File dir;
    final int port;
    final int sslPort;
    private final String script;
    private final String rootDn;
    private final String rootPassword;

    private SampleDirectory(File dir, int port, int sslPort, String script, String rootDn, String rootPassword) {
        this.dir = dir;
        this.port = port;
        this.sslPort = sslPort;
        this.script = script;
        this.rootDn = rootDn;
        this.rootPassword = rootPassword;
    }

    static SampleDirectory start(boolean ssl) throws Exception {
        File dir = Files.createTempDirectory("slapd").toFile();
        int port = freePort();
        // 0 when there is no LDAPS port.
        int sslPort = ssl ? freePort() : 0;
        if (ssl) {
            run("sample/slapd.sh", "start", dir.getPath(), String.valueOf(port), String.valueOf(sslPort));
        } else {
            run("sample/slapd.sh", "start", dir.getPath(), String.valueOf(port));
        }
        return new SampleDirectory(dir, port, sslPort, "sample/slapd.sh", "cn=admin,dc=example,dc=com", "secret");
    }

    /** Creates and starts a 389 Directory Server instance with the sample users and groups, LDAPS on port + 1. */
    static SampleDirectory start389() throws Exception {
        File dir = Files.createTempDirectory("389ds").toFile();
        int port = freePort();
        run("sample/389ds.sh", "start", dir.getPath(), String.valueOf(port));
        return new SampleDirectory(dir, port, port + 1, "sample/389ds.sh", "cn=Directory Manager", "secret123");
    }

    /** Provisions and starts a Samba AD domain controller, on 127.0.0.1:389, with the sample users and groups. */
    static SampleDirectory startSambaAd() throws Exception {
        File dir = Files.createTempDirectory("samba").toFile();
        run("sample/samba-ad.sh", "start", dir.getPath());
        // Samba always uses port 389; no free port is chosen.
        return new SampleDirectory(dir, 389, 0, "sample/samba-ad.sh", "Administrator@example.com", "Sample-Passw0rd1");
    }

    void stop() throws Exception {
        run(script, "stop", dir.getPath());
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // Reverse order puts each file before its folder, so folders are empty when deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Makes the JVM trust the certificate in the file, of this directory's folder, for SSL. */
    void trust(String certificate) throws Exception {
        File trustStore = new File(dir, "trust.p12");
        run("keytool", "-importcert", "-noprompt", "-file", new File(dir, certificate).getPath(), "-keystore",
                trustStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        // JVM-wide: a later trust call replaces the store of an earlier one.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Runs an ldap-utils command as the root DN against this directory, the LDIF on its input. */
    void modify(String tool, String ldif) throws Exception {
        File in = new File(dir, "change.ldif");
        // The file is rewritten on each call, so changes must run one at a time.
        Files.write(in.toPath(), ldif.getBytes("UTF-8"));
        // A simple bind (-x) as the root DN.
        run(tool, "-x", "-H", "ldap://127.0.0.1:" + port + "/", "-D", rootDn, "-w", rootPassword, "-f", in.getPath());
    }

    /** Replaces the description of an entry. */
    void describe(String dn, String description) throws Exception {
        modify("ldapmodify", "dn: " + dn + "\nchangetype: modify\nreplace: description\ndescription: " + description
                + "\n");
    }

    /**
     * Creates a role manager the way the LWI runtime does: by an alias, whose
     * configuration stands in the system properties as alias + key.
     *
     * @param properties - a file in sample/
     * @param overrides - key, value pairs that replace the file's (a null value drops the key)
     */
    RoleManagerLdap roleManager(String properties, String... overrides) throws IOException {
        Properties config = load("sample/" + properties);
        // Set before the overrides, so an override can change the port, as the LDAPS tests do.
        config.setProperty("com.ibm.lwi.LDAPPort", String.valueOf(port));
        // Overrides come in key, value pairs; an odd count fails on the missing value.
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                config.remove(overrides[i]);
            } else {
                config.setProperty(overrides[i], overrides[i + 1]);
            }
        }
        // For example "test3.", which makes the key com.ibm.lwi.LDAPHost become
        // test3.com.ibm.lwi.LDAPHost.
        String alias = "test" + ALIASES.incrementAndGet() + ".";
        for (String key : config.stringPropertyNames()) {
            System.setProperty(alias + key, config.getProperty(key));
        }
        return new RoleManagerLdap(alias);
    }

    static Properties load(String file) throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            config.load(in);
        }
        return config;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Merged output is read to the end before waiting, so a full output pipe cannot stall the
        // process.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        // A command that times out or exits with a nonzero code throws, with its output in the
        // message.
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException(String.join(" ", command) + " failed:\n" + output);
        }
        return output;
    }
}
