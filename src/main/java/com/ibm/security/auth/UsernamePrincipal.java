package com.ibm.security.auth;

/**
 * The name of a Linux user.
 */
public class UsernamePrincipal extends JAASPrincipal {

    public UsernamePrincipal(String username) {
        super(username);
    }
}
