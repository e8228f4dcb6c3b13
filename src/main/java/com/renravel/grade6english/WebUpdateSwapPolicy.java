/*
 * Maps the trial state, version numbers, active digest and loader flags of an interrupted Web
 * asset swap to one of three recovery codes, and any doubt about the trial falls back to bundled
 * assets.
 */
package com.renravel.grade6english;

/**
 * Chooses how Web assets are recovered after an interrupted activate or
 * rollback trial.
 */
final class WebUpdateSwapPolicy {
    static final int RESTORE_OLD = 1;
    static final int KEEP_WEB = 2;
    static final int FORCE_BUNDLED = 3;

    private WebUpdateSwapPolicy() {}

    static int recoveryAction(String trialState,
                              int activeVersion,
                              int bundledVersion,
                              String activeDigest,
                              boolean webLoaderActive,
                              boolean oldReadyForRestore) {
        boolean reliableWebTrial =
                ("activate".equals(trialState) || "rollback".equals(trialState))
                        && bundledVersion > 0
                        && activeVersion >= bundledVersion
                        && WebUpdateVersionPolicy.isSha256(activeDigest);
        if (!reliableWebTrial) return FORCE_BUNDLED;
        // A restorable old copy wins over keeping the active Web assets, even when the Web loader
        // is active.
        if (oldReadyForRestore) return RESTORE_OLD;
        return webLoaderActive ? KEEP_WEB : FORCE_BUNDLED;
    }
}
