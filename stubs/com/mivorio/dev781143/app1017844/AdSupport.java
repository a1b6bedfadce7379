package com.mivorio.dev781143.app1017844;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad and leaves the
 * content ad layout empty.
 */
public final class AdSupport {
    private AdSupport() {
    }

    public static void loadContentAd() {
    }

    public static void reload() {
    }
}
