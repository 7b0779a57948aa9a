/*
 * Static fields shared by every screen and filled from stored preferences by
 * FontLoader.refreshSession.
 */
package com.obtedor.laptez;

/** The signed-up user of this run, as Register saved it. */
public class UserSession {
    public static String userId;
    public static String userPass;
    public static String userMobile;
}
