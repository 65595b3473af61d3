/* Stand-in for Umeng's cocos2d-x analytics helper (not served by any registry): does nothing. */
package com.umeng.mobclickcpp;

import android.content.Context;

public class MobClickCppHelper {
    public static void loadLibrary() {
    }

    public static void init(Context context) {
    }
}
