package com.app.ral.room.tesla;

/**
 * Answer of the car-link sign-in (via_tesla_v3). Field names match the JSON keys.
 */
public class UserBean {

    /**
     * Either auth_token or its key is null when the JSON leaves it out.
     */
    public AuthToken auth_token;

    public static class AuthToken {
        public String key;
    }
}
