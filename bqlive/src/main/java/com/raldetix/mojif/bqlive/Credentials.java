/*
 * Holds a single lazily created instance carrying the app id and secret, the third-party id and
 * secret, and a device identity. On first use the device identity is read from ConfigStore. If the
 * store has none, a random UUID is generated and written back under the same key, so later
 * instances built from the store read the same value.
 */
package com.raldetix.mojif.bqlive;

import com.raldetix.mojif.bqlive.config.ConfigStore;

import java.util.UUID;

public class Credentials {
    private static Credentials instance;
    /**
     * The third-party values are static, held at class level rather than on the instance.
     */
    private static String thirdPartyId;
    private static String thirdPartySecret;
    private String appId;
    private String appSecret;
    private String deviceIdentity;

    private Credentials() {
        deviceIdentity = ConfigStore.getString("device_identity");
        if (deviceIdentity == null) {
            deviceIdentity = UUID.randomUUID().toString();
            ConfigStore.putString("device_identity", deviceIdentity);
        }
    }

    public static Credentials getInstance() {
        if (instance == null)
            instance = new Credentials();
        return instance;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setThirdPartyId(String id) {
        thirdPartyId= id;
    }

    public String getDeviceIdentity() {
        return deviceIdentity;
    }

    public void setThirdPartySecret(String secret) {
        thirdPartySecret = secret;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    public String getThirdPartySecret() {
        return thirdPartySecret;
    }
}
