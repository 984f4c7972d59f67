/*
 * Defines a permission name as a string constant that other code can reference.
 */
package com.daldavel.soulz.normal2.freefull.google.global.android.common;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.daldavel.soulz.normal2.freefull.google.global.android.common.permission.C2D_MESSAGE";
    }
}
