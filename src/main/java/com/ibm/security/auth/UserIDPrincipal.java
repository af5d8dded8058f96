package com.ibm.security.auth;

/**
 * A Linux user id, named by its decimal value.
 */
public class UserIDPrincipal extends JAASPrincipal {

    public UserIDPrincipal(long uid) {
        super(Long.toString(uid));
    }
}
