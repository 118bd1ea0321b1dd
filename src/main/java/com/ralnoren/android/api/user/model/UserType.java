/*
 * Three account kinds; fromString matches case-insensitively, maps both "registered" and "user" to
 * REGISTERED, "anonymous" to ANONYMOUS, and null or anything else to NONE.
 */
package com.ralnoren.android.api.user.model;

public enum UserType {
    NONE,
    ANONYMOUS,
    REGISTERED;

    public static UserType fromString(String typeString) {
        if (typeString != null) {
            if (typeString.equalsIgnoreCase(REGISTERED.toString()) || typeString.equalsIgnoreCase("user")) {
                return REGISTERED;
            } else if (typeString.equalsIgnoreCase(ANONYMOUS.toString())) {
                return ANONYMOUS;
            }
        }
        return NONE;
    }
}
