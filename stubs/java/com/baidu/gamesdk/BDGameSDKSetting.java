/* Stand-in for the Baidu game SDK's BDGameSDKSetting (the SDK is not served by any registry). */
package com.baidu.gamesdk;

public class BDGameSDKSetting {
    public enum Domain { RELEASE }

    public enum Orientation { LANDSCAPE }

    private int appId;
    private String appKey;
    private Domain domain;
    private Orientation orientation;

    public void setAppID(int id) {
        appId = id;
    }

    public void setAppKey(String key) {
        appKey = key;
    }

    public void setDomain(Domain value) {
        domain = value;
    }

    public void setOrientation(Orientation value) {
        orientation = value;
    }
}
