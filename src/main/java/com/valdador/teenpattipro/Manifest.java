/*
 * Holds the app's own permission name as a string constant.
 */
package com.valdador.teenpattipro;

public final class Manifest { 
    public static final class permission { 
        public static final String JPUSH_MESSAGE="com.valdador.teenpattipro.permission.JPUSH_MESSAGE";
    } 
}
