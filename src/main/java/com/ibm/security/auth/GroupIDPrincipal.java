package com.ibm.security.auth;

/**
 * A supplementary group id of a Linux user, named by its decimal value.
 */
public class GroupIDPrincipal extends JAASPrincipal {

    public GroupIDPrincipal(long gid) {
        super(Long.toString(gid));
    }
}
