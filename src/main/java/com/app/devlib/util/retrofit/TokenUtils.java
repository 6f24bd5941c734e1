package com.app.devlib.util.retrofit;

public class TokenUtils {

    /**
     * expire is the token's end in epoch seconds (0 when none is stored). Returns 0 when the token
     * is expired or absent, 1 while it is still valid.
     */
    public static int checkIsExpire(long expire) {
        // Millis are cut to whole seconds, and an expire equal to the current second counts as
        // expired.
        return expire > System.currentTimeMillis() / 1000 ? 1 : 0;
    }
}
