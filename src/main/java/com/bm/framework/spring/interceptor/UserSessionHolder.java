/*
 * Keeps the current UserSession in a ThreadLocal. getCurrentUid returns -1 when none is set, and
 * LoginInterceptor calls clearCurrentUser when each request completes.
 */
package com.bm.framework.spring.interceptor;

public abstract class UserSessionHolder {
    private static ThreadLocal<UserSession> userLocal = new ThreadLocal<>();

    public static int getCurrentUid() {
        final UserSession user = UserSessionHolder.getCurrentUser();
        return null == user ? -1 : user.getId();
    }

    public static UserSession getCurrentUser() {
        return userLocal.get();
    }

    public static void setCurrentUser(final UserSession user) {
        userLocal.set(user);
    }

    public static void clearCurrentUser() {
        userLocal.remove();
    }
}
