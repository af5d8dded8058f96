/*
 * Gives a test configuration a companion module that can be made to fail. Login and commit both go
 * through pass, which throws only when the phase equals the fail option that initialize stored.
 * Abort and logout always return true, so only the first two phases can stop a LoginContext.
 */
package com.ibm.security.auth.module;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Plays another module of the user's configuration: it fails in the phase
 * named by its <code>fail</code> option ("login" or "commit").
 */
public class FailingLoginModule implements LoginModule {

    /**
     * When the fail option is absent this is null, phase.equals(null) is false, and every phase
     * passes.
     */
    private String fail;

    public void initialize(Subject subject, CallbackHandler callbackHandler,
                Map sharedState, Map options) {
        fail = (String) options.get("fail");
    }

    public boolean login() throws LoginException {
        return pass("login");
    }

    public boolean commit() throws LoginException {
        return pass("commit");
    }

    public boolean abort() {
        return true;
    }

    public boolean logout() {
        return true;
    }

    private boolean pass(String phase) throws LoginException {
        if (phase.equals(fail))
            throw new FailedLoginException("failed in " + phase);
        return true;
    }
}
