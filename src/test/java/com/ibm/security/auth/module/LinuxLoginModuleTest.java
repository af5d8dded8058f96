/*
 * Checks the principals that LoginContext puts on a Subject against the identity that the id
 * command reports. context builds each LoginContext from a named entry, while run and id call the
 * command and fail the test on a non-zero exit. Both sides are reduced to sorted toString lists
 * before comparing, so the order of the principal set does not matter.
 */
package com.ibm.security.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.Principal;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * Runs the module as the JDK's LoginContext does, from src/test/resources/test.config, and checks
 * the Subject against what <code>id</code> prints for this process.
 */
public class LinuxLoginModuleTest {

    private static LoginContext context(String entry, Subject subject) throws Exception {
        // The caller's Subject is handed in so the test can read its principals afterwards, and
        // the configuration comes from the classpath resource rather than from a system property.
        return new LoginContext(entry, subject, null, Configuration.getInstance("JavaLoginConfig",
            new URIParameter(LinuxLoginModuleTest.class.getResource("/test.config").toURI())));
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot block the child
        // process.
        String out = new String(process.getInputStream().readAllBytes());
        // The output is the assertion message, so a failing command shows what it printed,
        // including stderr merged by redirectErrorStream.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    private static String id(String flag) throws Exception {
        return run("id", flag).trim();
    }

    /** The principals, as printed, that this process's identity should give. */
    private static List<String> expected() throws Exception {
        String gid = id("-g");
        List<String> names = new ArrayList<>(List.of("UsernamePrincipal: " + id("-un"),
            "UserIDPrincipal: " + id("-u"), "PrimaryGroupIDPrincipal: " + gid));
        // For example, with gid 1000 and id -G printing "1000 27 100", only 27 and 100 become
        // GroupIDPrincipal entries, because the primary gid is skipped.
        for (String group : id("-G").split(" "))
            if (!group.equals(gid))
                names.add("GroupIDPrincipal: " + group);
        // Sorting here and in principals makes the two lists comparable however the Subject orders
        // its set.
        Collections.sort(names);
        return names;
    }

    private static List<String> principals(Subject subject) {
        List<String> names = new ArrayList<>();
        for (Principal principal : subject.getPrincipals())
            names.add(principal.toString());
        Collections.sort(names);
        return names;
    }

    @Test
    public void loginPutsTheProcessIdentityOnTheSubject() throws Exception {
        Subject subject = new Subject();
        context("Linux", subject).login();
        assertEquals(expected(), principals(subject));
    }

    @Test
    public void logoutRemovesThePrincipalsAndLoginWorksAgain() throws Exception {
        Subject subject = new Subject();
        LoginContext context = context("Linux", subject);
        context.login();
        context.logout();
        // The second logout checks that logging out twice does not throw. After it the Subject
        // must be empty, and the next login must fill it again.
        context.logout();
        assertEquals(List.of(), principals(subject));
        context.login();
        assertEquals(expected(), principals(subject));
    }

    @Test
    public void abortBeforeAndAfterCommitLeavesNoPrincipal() throws Exception {
        for (String entry : new String[] {"FailInLogin", "FailInCommit"}) {
            Subject subject = new Subject();
            LoginContext context = context(entry, subject);
            try {
                context.login();
                fail(entry);
            } catch (LoginException e) {
                // The "failed in " prefix is the message that FailingLoginModule.pass throws, so
                // the failure came from that module.
                assertTrue(e.getMessage(), e.getMessage().startsWith("failed in "));
            }
            // Even after a failed login, logout must leave the Subject with no principals.
            context.logout();
            assertEquals(entry, List.of(), principals(subject));
        }
    }

    @Test
    public void debugOptionTracesOnSystemOutOnlyWhenSet() throws Exception {
        String trace = trace("LinuxDebug");
        assertTrue(trace, trace.contains("user id  = " + id("-u")));
        assertTrue(trace, trace.contains("added UsernamePrincipal"));
        assertTrue(trace, trace.contains("logged out Subject"));
        // The plain Linux entry must print nothing, so the trace appears only with the LinuxDebug
        // entry.
        assertEquals("", trace("Linux"));
    }

    private static String trace(String entry) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes every println into the buffer, and the finally restores System.out even
        // if login throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            LoginContext context = context(entry, new Subject());
            context.login();
            context.logout();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void onlyGroupsOtherThanThePrimaryGetAGroupPrincipal() throws Exception {
        // setpriv can set groups only as root, so other users skip this test instead of failing
        // it.
        assumeTrue("setpriv --groups needs root", id("-u").equals("0"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // A child JVM runs example/LinuxLogin.java as a source file with groups 0, 4 and 24. The
        // test expects 0 only as PrimaryGroupIDPrincipal, and 4 and 24 as GroupIDPrincipal.
        String out = run("setpriv", "--groups", "0,4,24", java, "-cp", "target/classes",
            "-Djava.security.auth.login.config=example/linux.config", "example/LinuxLogin.java");
        // Cutting between the two println prefixes isolates the Subject printed after login from
        // the one printed after logout.
        String login = out.substring(out.indexOf("After login"), out.indexOf("After logout"));
        assertTrue(out, login.contains("Principal: PrimaryGroupIDPrincipal: 0"));
        assertTrue(out, login.contains("Principal: GroupIDPrincipal: 4"));
        assertTrue(out, login.contains("Principal: GroupIDPrincipal: 24"));
        assertFalse(out, login.contains("Principal: GroupIDPrincipal: 0"));
        assertFalse(out, out.substring(out.indexOf("After logout")).contains("Principal:"));
    }

    @Test
    public void secondLoginIntoTheSameSubjectAddsNoPrincipalTwice() throws Exception {
        Subject subject = new Subject();
        context("Linux", subject).login();
        // Both contexts add to the same Subject. Because its principals form a set and
        // JAASPrincipal equality uses class and name, the result must match a single login.
        context("Linux", subject).login();
        assertEquals(expected(), principals(subject));
    }

    @Test
    public void commitWithoutASuccessfulLoginReturnsFalseAndAddsNothing() throws Exception {
        Subject subject = new Subject();
        // The test drives the module directly so it can call commit in states that LoginContext
        // would not produce: before any login, and after login followed by abort.
        LinuxLoginModule module = new LinuxLoginModule();
        module.initialize(subject, null, new HashMap(), new HashMap());
        assertFalse(module.commit());
        module.login();
        module.abort();
        assertFalse(module.commit());
        assertEquals(List.of(), principals(subject));
    }
}
