/*
 * Holds a mutable global build flag, which must be set before any class that picks a host from it
 * is first used.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

public class CoreConstant {

    /**
     * True in test builds. Classes that name a host pick its test host when they load.
     */
    public static boolean UNSTABLE_VERSION = false;
}
