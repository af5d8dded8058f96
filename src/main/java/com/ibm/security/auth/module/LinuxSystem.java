package com.ibm.security.auth.module;

import com.sun.security.auth.module.UnixSystem;

/**
 * The Linux identity of the user running this process: user name, uid,
 * primary gid and supplementary gids, as the JDK's <code>UnixSystem</code>
 * reads them through its own native code.
 */
public class LinuxSystem extends UnixSystem {
}
