/*
 * Runs a single role manager query from the command line. The first argument is a properties file,
 * which is loaded and copied into the JVM system properties before RoleManagerLdap is constructed.
 * The second argument picks the command. The optional third and fourth arguments become the
 * operand and the nested flag. Results go to standard output and usage errors go to standard error
 * with exit status 2. Every path that returns normally ends in an explicit System.exit(0).
 */
package com.ibm.lwi.example;

import com.ibm.lwi.security.interfaces.IGroupInfo;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.interfaces.IUserInfo;
import com.ibm.lwi.security.rolemanagers.ldap.RoleManagerLdap;

import java.awt.Image;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Plays the LWI runtime's part: loads a configuration into the system
 * properties, creates the LDAP role manager and runs one command on it.
 */
public class RoleManagerExample {

    /**
     * Printed to standard error, followed by exit status 2, when fewer than two arguments are
     * given or the command matches no case.
     */
    private static final String USAGE = "usage: RoleManagerExample PROPERTIES COMMAND [ARGS]\n"
            + "  users | groups | groups-of USER [nested] | users-of GROUP [nested] | subgroups GROUP\n"
            + "  user-info USER | group-info GROUP | user-name USER | group-name GROUP | listen SECONDS";

    public static void main(String[] args) throws Exception {
        // Only the file path and the command are required here; an operand that is absent is read
        // below as null.
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        // Entries of the file override any system properties with the same keys, and this happens
        // before the role manager is created.
        System.getProperties().putAll(config);
        RoleManagerLdap roleManager = new RoleManagerLdap();
        // The operand is a user name, a group name or a number of seconds, depending on the
        // command, and is null when not given.
        String arg = args.length > 2 ? args[2] : null;
        // Only the literal fourth argument nested passes true; any other value, or none, passes
        // false.
        boolean nested = args.length > 3 && "nested".equals(args[3]);
        switch (args[1]) {
        case "users":
            print(roleManager.getUsers());
            break;
        case "groups":
            print(roleManager.getGroups());
            break;
        case "groups-of":
            print(roleManager.getGroupsByUser(arg, nested));
            break;
        case "users-of":
            print(roleManager.getUsersByGroup(arg, nested));
            break;
        case "subgroups":
            print(roleManager.getGroupsByGroup(arg));
            break;
        case "user-info":
            IUserInfo user = roleManager.getUserInfo(arg);
            if (user != null) {
                // The icon is printed only as its size, width x height. With a null observer,
                // getWidth and getHeight return -1 while the size is not yet known.
                Image icon = user.getIcon();
                System.out.println("fullName: " + user.getFullName() + "\nemail: " + user.getEmail()
                        + "\ndescription: " + user.getDescription() + "\nphone: " + user.getPhoneNumber()
                        + "\nmobile: " + user.getMobilePhoneNumber() + "\npager: " + user.getPagerNumber()
                        + "\nuniqueIdentifier: " + user.getUniqueIdentifier() + "\nregisteredName: "
                        + user.getRegisteredName() + "\nscope: " + user.getScope() + "\nicon: "
                        + (icon == null ? null : icon.getWidth(null) + "x" + icon.getHeight(null)));
            } else {
                System.out.println("not found");
            }
            break;
        case "group-info":
            IGroupInfo group = roleManager.getGroupInfo(arg);
            System.out.println(group == null ? "not found" : "description: " + group.getDescription()
                    + "\nuniqueIdentifier: " + group.getUniqueIdentifier() + "\nregisteredName: "
                    + group.getRegisteredName() + "\nscope: " + group.getScope());
            break;
        case "user-name":
            System.out.println(roleManager.getUserRegisteredName(arg));
            break;
        case "group-name":
            System.out.println(roleManager.getGroupRegisteredName(arg));
            break;
        case "listen":
            // Each change is printed as its numeric event type, its numeric change type and the
            // changed name.
            INotificationListener listener = new INotificationListener() {
                public void handleNotification(INotificationEvent event) {
                    System.out.println("event type " + event.getEventType() + ", change type "
                            + event.getChangeType() + ": " + event.getChangeInfo());
                }
            };
            roleManager.addNotificationListener(listener);
            System.out.println("listening for " + arg + " s");
            // The listener stays registered for the given number of seconds, then it is removed;
            // for example, 30 sleeps for 30000 ms.
            Thread.sleep(Long.parseLong(arg) * 1000);
            roleManager.removeNotificationListener(listener);
            break;
        default:
            System.err.println(USAGE);
            System.exit(2);
        }
        // the notification threads do not end by themselves
        System.exit(0);
    }

    /**
     * The array is sorted in place in natural String order and printed one name per line. A null
     * array prints none, and an empty array prints one empty line.
     */
    private static void print(String[] names) {
        if (names == null) {
            System.out.println("none");
        } else {
            Arrays.sort(names);
            System.out.println(String.join("\n", names));
        }
    }
}
