package com.ibm.security.auth.module;

import com.ibm.security.auth.GroupIDPrincipal;
import com.ibm.security.auth.JAASPrincipal;
import com.ibm.security.auth.PrimaryGroupIDPrincipal;
import com.ibm.security.auth.UserIDPrincipal;
import com.ibm.security.auth.UsernamePrincipal;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This <code>LoginModule</code> imports a user's Linux
 * identity information (UID, GID(s)) and
 * associates it with the current
 * <code>Subject</code>.
 *
 * <p> This <code>LoginModule</code> recognizes the debug option.
 * If set to true in the login Configuration, debug messages will be
 * output to the output stream, System.out.
 *
 */
public class LinuxLoginModule implements LoginModule {

    // initial state
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;
    // configurable option
    private boolean debug = true;

    // the authentication status
    private boolean succeeded = false;
    /**
     * Set only by commit; abort uses it to choose between dropping private state and a full logout
     * that also strips the Subject.
     */
    private boolean commitSucceeded = false;
    // usernamePrincipal
    private UsernamePrincipal userPrincipal;
    // UID for this user
    private UserIDPrincipal uidPrincipal;
    // current group
    private PrimaryGroupIDPrincipal gidPrincipal;
    // supplementary groups
    private LinkedList supplementaryGroups = new LinkedList();

    /**
     * Kept after login so that abort and logout can release it.
     */
    private LinuxSystem system;

    /**
     * Initialize this <code>LoginModule</code>.
     *
     * <p>
     *
     * @param subject the <code>Subject</code> to be authenticated. <p>
     *
     * @param callbackHandler a <code>CallbackHandler</code> for communication
     *                          with the end user (prompting for usernames and
     *                          passwords, for example). <p>
     *
     * @param sharedState shared <code>LoginModule</code> state. <p>
     *
     * @param options options specified in the login
     *                  <code>Configuration</code> for this particular
     *                  <code>LoginModule</code>.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                Map sharedState, Map options) {

    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;

    // initialize any configured options
    debug = "true".equalsIgnoreCase((String)options.get("debug"));

    }

    /**
     * Authenticate the user by importing the Linux user's
     * UserID(Long), UsernamePrincipal (String), PrimaryGroupID (Long) and
     * a LinkedList of GroupIDPrincipals (Long).
     *
     * <p>
     *
     * @return true if the system identity was imported.
     *
     * @exception FailedLoginException if the attempt fails.
     *
     */
    public boolean login() throws LoginException {

    // the group list; stays null unless it is filled below
    long[] groupList = null;

    // initialize the authentication status
    succeeded = false;
    supplementaryGroups = new LinkedList();

    // import the system identity
    system = new LinuxSystem();

    if (system == null) {
        // problems importing the system identity information
        if (debug)
        System.out.println
        ("\t\t[LinuxLoginModule] " +
        "Failed in Linux login");
        throw new FailedLoginException
        ("Failed in attempt to import the underlying Linux system " +
        "identity information");
    } else {
        // if we have a debug flag
        if (debug) {
        System.out.println("\t\t[LinuxLoginModule]: " +
                       "succeeded importing info: ");
        System.out.println("\t\t\tuser     = " +
            system.getUsername());
        System.out.println("\t\t\tuser id  = " +
            system.getUid());
        System.out.println("\t\t\tgroup id = " +
            system.getGid());
        // The group list is fetched here only when debug output is on; it is fetched again below
        // whenever the system reports at least one group, so the principals built do not depend on
        // the debug setting.
        groupList = system.getGroups();
        // The null test lets a system with no group list print nothing rather than fail.
        for (int i = 0; groupList != null && i < groupList.length; i++) {
            System.out.println("\t\t\tsupp gid = " + groupList[i]);
        }
        }
    }

    // create the usernamePrincipal
    userPrincipal = new UsernamePrincipal(system.getUsername());

    // create the UID Principal
    uidPrincipal = new UserIDPrincipal(system.getUid());

    // create the primary GID Principal
    gidPrincipal = new PrimaryGroupIDPrincipal(system.getGid());

    // retrieve the group principals from the list of supplementary groups,
    // skipping any group whose gid clashes with the primary gid

    // use the groupList from above if we do not have a supplementary group
    if (system.getGroups() != null && system.getGroups().length > 0)
        groupList = system.getGroups();

    // add all groups to the list of supplementary groups, unless
    // the group has the same gid as the PrimaryGroupIDPrincipal
    for (int i = 0; groupList != null && i < groupList.length; i++) {

        // create a new GroupIDPrincipal
        JAASPrincipal jp = new GroupIDPrincipal(groupList[i]);

        // do not add this principal if it matches the primary group
        if (!jp.getName().equals(gidPrincipal.getName()))
            supplementaryGroups.add(jp);
    }

    // Success is recorded only after every principal has been built. If reading the system
    // identity throws, this flag stays false and commit adds nothing to the Subject.
    succeeded = true;
    return true;
    }

    /**
     * <p> This method is called only if the overall
     * authentication succeeded (the relevant REQUIRED, REQUISITE,
     * SUFFICIENT and OPTIONAL LoginModules
     * succeeded).
     *
     * <p>If this LoginModule's own authentication attempt
     * succeeded (checked by retrieving the private state saved by the
     * <code>login</code> method), then this method associates a
     * <code>UsernamePrincipal</code>,
     * <code>UserIDPrincipal</code>,
     * <code>PrimaryGroupIDPrincipal</code>, and multiple
     * <code>GroupIDPrincipal</code>s
     * with the <code>Subject</code>.
     *
     * @return A flag noting
     * whether the authentication for this LoginModule was successful.
     * <p>
     */
    public boolean commit() throws LoginException {
    // Own login failed or never ran, so the Subject is left untouched. Returning false lets the
    // configured control flags decide the overall outcome.
    if (!succeeded) {
        // add nothing. Return false and let the ignore flag in the
        // configuration decide whether this is a good or bad thing.
        if (debug) {
            System.out.println("\t\t[LinuxLoginModule]: " +
                   "did not add any Principals to Subject " +
                   "because own authentication failed.");
        }
        return false;
    }
    // The Subject's principal set is live, so each add below changes the Subject itself.
    Set principals = subject.getPrincipals();

    // Each principal is added only if an equal one is not already in the set, so a second commit
    // or an overlapping module does not duplicate it.
    if (!principals.contains(userPrincipal)) {
        // add the user Principal
        principals.add(userPrincipal);
        if (debug)
            System.out.println("\t\t[LinuxLoginModule]: added " + "UsernamePrincipal");
    }

    if (!principals.contains(uidPrincipal)) {
        // add the UID Principal
        principals.add(uidPrincipal);
        if (debug)
            System.out.println("\t\t[LinuxLoginModule]: added " + "UserIDPrincipal");
    }

    if (!principals.contains(gidPrincipal)) {
        // add the primary GID principal
        principals.add(gidPrincipal);
        if (debug)
            System.out.println("\t\t[LinuxLoginModule]: added " + "PrimaryGroupIDPrincipal");
    }

    // This list never holds a group whose name equals the primary group's, so the primary gid
    // appears once, as a PrimaryGroupIDPrincipal. For example, with gid 100 and groups {100, 4,
    // 24}, only 4 and 24 are added here.
    for (int i = 0; i < supplementaryGroups.size(); i++) {
        if (!principals.contains(supplementaryGroups.get(i))) {
            // add the supplementary group principals
            principals.add(supplementaryGroups.get(i));
            if (debug)
                System.out.println("\t\t[LinuxLoginModule]: added " + "GroupIDPrincipal");
        }
    }

    // Marks that the principals were placed on the Subject, so abort now has to remove them
    // through logout.
    commitSucceeded = true;
    return true;
    }

    /**
     * <p> Aborts the login attempt. This method
     * is called if the LoginContext's
     * overall authentication failed.
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
     * LoginModules did not succeed).
     *
     * <p> If this LoginModule's own authentication attempt
     * succeeded (checked by retrieving the private state
     * saved by the <code>login</code> and
     * <code>commit</code> methods), then this method cleans up
     * any state that was originally saved.
     *
     * @return false if this LoginModule's
     * own login attempt failed, and true otherwise.
     */
    public boolean abort() throws LoginException {
    if (debug)
        System.out.println("\t\t[LinuxLoginModule]: aborted authentication " + "attempt");

    // JAAS expects false when this module's own login did not succeed; there is then nothing to
    // undo.
    if (!succeeded) {
        return false;
    } else if (succeeded && !commitSucceeded) {
        // login succeeded but overall authentication failed
        system = null;

        // discard the saved state
        succeeded = false;
        userPrincipal = null;
        uidPrincipal = null;
        gidPrincipal = null;
        // Commit never ran, so the Subject holds none of these principals and only the private
        // state is dropped.
        supplementaryGroups = new LinkedList();
    } else {
        // overall authentication succeeded and commit succeeded,
        // but someone else's commit failed
        logout();
    }
    return true;
    }

    /**
     * <p> Logout the user.
     *
     * <p> This method removes the principals associated by
     * <code>commit</code> from the <code>Subject</code> and
     * cleans up any state that was originally saved.
     *
     * @return true in all cases.
     */
    public boolean logout() throws LoginException {
    // The principals are removed before the fields are cleared, because removal needs the same
    // instances that commit added.
    Set principals = subject.getPrincipals();
    // remove associated principals
    if (userPrincipal != null)
        principals.remove(userPrincipal);
    if (uidPrincipal != null)
        principals.remove(uidPrincipal);
    if (gidPrincipal != null)
        principals.remove(gidPrincipal);
    for (int i = 0; i < supplementaryGroups.size(); i++) {
        principals.remove(supplementaryGroups.get(i));
    }

    // Resetting both flags returns the module to its state before login, so a later abort treats
    // it as never having succeeded.
    system = null;
    succeeded = false;
    commitSucceeded = false;

    userPrincipal = null;
    uidPrincipal = null;
    gidPrincipal = null;
    supplementaryGroups = new LinkedList();

    if (debug)
        System.out.println("\t\t[LinuxLoginModule]: " + "logged out Subject");

    return true;
    }
}
