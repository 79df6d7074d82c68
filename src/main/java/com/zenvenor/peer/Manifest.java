/*
 * Holds the JPush message permission name as a constant string.
 */
package com.zenvenor.peer;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zenvenor.peer.permission.JPUSH_MESSAGE";
    }
}
