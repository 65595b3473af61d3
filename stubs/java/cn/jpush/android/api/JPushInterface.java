/* Stand-in for JPush's push service client (not served by any registry): no push server; setAliasAndTags keeps
 * the alias and tags of this device and answers 0 (set) with them. */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    public static Context context;
    public static String alias;
    public static Set<String> tags;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context con) {
        context = con;
    }

    public static void setAliasAndTags(Context con, String newAlias, Set<String> newTags, TagAliasCallback callback) {
        alias = newAlias;
        tags = newTags;
        // Calls back at once with 0; real JPush answers asynchronously.
        callback.gotResult(0, alias, tags);
    }
}
