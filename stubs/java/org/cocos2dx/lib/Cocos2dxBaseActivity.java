/* Stand-in for the cocos2d-x engine's Cocos2dxBaseActivity (not served by any registry): a plain Activity. */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxBaseActivity extends Activity {
}
