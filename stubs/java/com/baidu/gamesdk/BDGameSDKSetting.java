/* Stand-in for the Baidu game SDK's BDGameSDKSetting (the SDK is not served by any registry): the
 * stand-in SDK takes no settings, so they are not kept. */
package com.baidu.gamesdk;

public class BDGameSDKSetting {
    public enum Domain { RELEASE }

    public enum Orientation { LANDSCAPE }

    public void setAppID(int id) {
    }

    public void setAppKey(String key) {
    }

    public void setDomain(Domain value) {
    }

    public void setOrientation(Orientation value) {
    }
}
