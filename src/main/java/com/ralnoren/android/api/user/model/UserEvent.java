/*
 * Lists the account and list-change events, with static checks that group them: registrations,
 * logins (anonymous included), and events that affect the watchlist, which cover every login plus
 * both update events.
 */
package com.ralnoren.android.api.user.model;

public enum UserEvent {

    UNKNOWN,
    ANONYMOUS_LOGIN,
    EMAIL_LOGIN,
    EMAIL_REGISTER,
    FACEBOOK_LOGIN,
    FACEBOOK_REGISTER,
    LOGOUT,
    UPDATED_FOLLOWED_SERIES,
    UPDATED_WATCHLIST;

    public static boolean isRegisterEvent(UserEvent event) {
        return event == EMAIL_REGISTER || event == FACEBOOK_REGISTER;
    }

    public static boolean isLoginEvent(UserEvent event) {
        return event == EMAIL_LOGIN || event == FACEBOOK_LOGIN || event == ANONYMOUS_LOGIN;
    }

    public static boolean isAffectingWatchlistEvent(UserEvent event) {
        // Registration events and LOGOUT return false here.
        return isLoginEvent(event) || event == UPDATED_WATCHLIST || event == UPDATED_FOLLOWED_SERIES;
    }
}
