// Stand-in for ShareSDK (cn.sharesdk), a sign-in and share service that is not rebuilt here.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * A sign-in platform. authorize() reports onCancel, as when the user backs out, unless a test has put
 * an account on the platform with setAccount; then it reports onComplete with that account.
 */
public class Platform {
    public static final int ACTION_AUTHORIZING = 1;

    private final String name;
    private PlatformDb account;
    private PlatformDb db;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    /** For tests: the account the user would authorise with on this platform. */
    public void setAccount(PlatformDb account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return db != null;
    }

    public void removeAccount() {
        db = null;
    }

    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        if (account == null) {
            listener.onCancel(this, ACTION_AUTHORIZING);
        } else {
            db = account;
            listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
        }
    }

    public PlatformDb getDb() {
        return db;
    }
}
