/*
 * Holds the user name and password for the sign service, with isEmpty reporting whether either is
 * null or empty.
 */
package com.huawei.provision.signer;

/**
 * The account that the sign service is asked with.
 */
public class SignerParams {
    private String userName;

    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True when the user name or the password is missing.
     *
     * @return whether the params are incomplete
     */
    public boolean isEmpty() {
        // Either field null or empty makes this true; for example, a name with password "" gives
        // true.
        return userName == null || userName.isEmpty() || password == null || password.isEmpty();
    }
}
