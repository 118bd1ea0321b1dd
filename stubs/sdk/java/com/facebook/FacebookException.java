package com.facebook;

/**
 * Stand-in for the Facebook SDK's error type (com.facebook.FacebookException). The stand-in
 * sign-in never fails, so nothing throws it here; the app only names it in its callbacks.
 */
public class FacebookException extends RuntimeException {
}
