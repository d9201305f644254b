/*
 * Every hook here is an empty method and ENABLED is the constant false, so calling them has no
 * effect.
 */
package com.oracle.rts;

public final class InternalProfiling {
    
    public static final boolean ENABLED = false;
    
    public static void startTask(String name) {
    }
    public static void stopTask() {
    }
    public static void startFrame() {
    }
    public static void stopFrame() {
    }
    public static void pause() {
    }
    public static void resume() {
    }
    public static void detach() {
    }
}
