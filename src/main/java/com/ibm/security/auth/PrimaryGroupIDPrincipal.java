package com.ibm.security.auth;

/**
 * The primary group id of a Linux user, named by its decimal value.
 */
public class PrimaryGroupIDPrincipal extends JAASPrincipal {

    public PrimaryGroupIDPrincipal(long gid) {
        super(Long.toString(gid));
    }
}
