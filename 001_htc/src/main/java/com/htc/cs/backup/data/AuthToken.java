package com.htc.cs.backup.data;

/**
 * One stored auth token of an account: the token type and the token.
 */
public class AuthToken {

    private String type;
    private String token;

    public AuthToken() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
