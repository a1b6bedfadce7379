package com.mivorio.dev781143.app1017844;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource that names the app, from its manifest label.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
