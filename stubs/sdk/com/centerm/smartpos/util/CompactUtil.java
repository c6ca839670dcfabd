// Stand-in for the terminal SDK's CompactUtil: only the member this app calls. The app starts
// the SDK with it and reads nothing back, so here it only hands out the one instance.
package com.centerm.smartpos.util;

import android.content.Context;

public class CompactUtil {
    private static CompactUtil instance;

    public static synchronized CompactUtil instance(Context context) {
        if (instance == null) {
            instance = new CompactUtil();
        }
        return instance;
    }
}
