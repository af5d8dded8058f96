package com.ibm.security.auth;

import java.security.Principal;

/**
 * A named <code>Principal</code>. Two principals are equal when they are
 * of the same class and have the same name.
 */
public abstract class JAASPrincipal implements Principal {

    private final String name;

    protected JAASPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
            && name.equals(((JAASPrincipal) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return getClass().getSimpleName() + ": " + name;
    }
}
