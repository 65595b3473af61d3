/* Stand-in for the Baidu game SDK's OnGameExitListener (the SDK is not served by any registry). */
package com.baidu.gamesdk;

public interface OnGameExitListener {
    void onGameExit();
}
