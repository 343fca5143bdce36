/*
 * Declares the app's custom message permission name as a string constant.
 */
package com.melrilia.writers;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.melrilia.writers.permission.C2D_MESSAGE";
    } 
}
