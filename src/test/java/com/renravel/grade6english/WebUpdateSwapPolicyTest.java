/*
 * Table-driven check of WebUpdateSwapPolicy.recoveryAction, which maps a trial state, the active
 * and bundled versions, the active digest and two readiness flags to RESTORE_OLD, KEEP_WEB or
 * FORCE_BUNDLED. Only the first two rows avoid FORCE_BUNDLED. The other rows each change the
 * RESTORE_OLD row: no loader and no old copy, a null or "swap" state, a bundled version of 0, an
 * active version below the bundled one, or an uppercase digest.
 */
package com.renravel.grade6english;

import static com.renravel.grade6english.WebUpdateSwapPolicy.FORCE_BUNDLED;
import static com.renravel.grade6english.WebUpdateSwapPolicy.KEEP_WEB;
import static com.renravel.grade6english.WebUpdateSwapPolicy.RESTORE_OLD;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class WebUpdateSwapPolicyTest {
    private static final String DIGEST = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void recoveryRestoresTheOldCopyKeepsTheWebOrForcesBundled() {
        // expected, trialState, activeVersion, bundledVersion, activeDigest, webLoaderActive, oldReadyForRestore
        final Object[][] cases = {
            {RESTORE_OLD, "activate", 5, 5, DIGEST, true, true},
            {KEEP_WEB, "rollback", 6, 5, DIGEST, true, false},
            {FORCE_BUNDLED, "activate", 5, 5, DIGEST, false, false},
            {FORCE_BUNDLED, null, 5, 5, DIGEST, true, true},
            {FORCE_BUNDLED, "swap", 5, 5, DIGEST, true, true},
            {FORCE_BUNDLED, "activate", 5, 0, DIGEST, true, true},
            {FORCE_BUNDLED, "activate", 4, 5, DIGEST, true, true},
            {FORCE_BUNDLED, "activate", 5, 5, DIGEST.toUpperCase(), true, true},
        };
        for (Object[] c : cases) {
            // Arrays.toString(c) as the message names the failing row.
            assertEquals(Arrays.toString(c), c[0], WebUpdateSwapPolicy.recoveryAction(
                (String) c[1], (int) c[2], (int) c[3], (String) c[4], (boolean) c[5], (boolean) c[6]));
        }
    }
}
