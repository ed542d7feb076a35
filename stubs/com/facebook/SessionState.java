/*
 * Stand-in for the Facebook SDK 3 (com.facebook), a sign-in service that cannot be had here.
 */
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
