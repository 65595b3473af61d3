/*
 * Exposes this package's custom permission name as a compile-time string constant.
 */
package com.tz.hhzl.baidu;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.tz.hhzl.baidu.permission.JPUSH_MESSAGE";
    }
}
