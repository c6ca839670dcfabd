// Stand-in for the terminal SDK's CompactUtil: only the member this app calls, keeping the
// application context that the SDK is started with.
package com.centerm.smartpos.util;

import android.content.Context;

public class CompactUtil {
    private static CompactUtil instance;
    private final Context context;

    private CompactUtil(Context context) {
        this.context = context;
    }

    public static synchronized CompactUtil instance(Context context) {
        if (instance == null) {
            instance = new CompactUtil(context.getApplicationContext());
        }
        return instance;
    }
}
