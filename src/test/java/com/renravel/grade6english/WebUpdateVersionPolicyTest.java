/*
 * Pins down the pure checks in WebUpdateVersionPolicy: when a pending update may activate, when a
 * trial is confirmed, how the pending staging directory is named and matched, what counts as a
 * SHA-256 digest, and when bundled assets are restored. Refused cases are tables or loops that
 * change an accepted baseline, and each row is printed as the assertion message.
 */
package com.renravel.grade6english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class WebUpdateVersionPolicyTest {
    private static final String DIGEST = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String OTHER = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";

    @Test
    public void pendingActivatesOnlyWhenEveryVersionAndDigestAgree() {
        // Against this baseline, the refused rows show that the third and fifth values must agree
        // and be nonzero, with 8 and 3 failing where 6 passes. They also show that a second value
        // of 3 fails where 5 passes, that a fourth value of 0 fails, and that both digests must be
        // present, lowercase and equal.
        assertTrue(WebUpdateVersionPolicy.canActivatePending(7, 5, 6, 4, 6, DIGEST, DIGEST));
        final Object[][] refused = {
            {6, 6, 6, 4, 6, DIGEST, DIGEST},
            {7, 3, 6, 4, 6, DIGEST, DIGEST},
            {7, 5, 6, 0, 6, DIGEST, DIGEST},
            {7, 5, 0, 4, 0, DIGEST, DIGEST},
            {7, 5, 8, 4, 8, DIGEST, DIGEST},
            {7, 5, 3, 4, 3, DIGEST, DIGEST},
            {7, 5, 6, 4, 7, DIGEST, DIGEST},
            {7, 5, 6, 4, 6, null, DIGEST},
            {7, 5, 6, 4, 6, DIGEST.toUpperCase(), DIGEST.toUpperCase()},
            {7, 5, 6, 4, 6, DIGEST, OTHER},
        };
        for (Object[] a : refused) {
            assertFalse(Arrays.toString(a), WebUpdateVersionPolicy.canActivatePending(
                (int) a[0], (int) a[1], (int) a[2], (int) a[3], (int) a[4], (String) a[5], (String) a[6]));
        }
    }

    @Test
    public void trialIsConfirmedOnlyWhenEveryVersionAndDigestAgree() {
        final Object[] agreed = {7, 7, 7, 7, 7, 7, 7, DIGEST, DIGEST, DIGEST, DIGEST};
        assertTrue(confirm(agreed));
        // Any one argument that differs from the rest, or a zero version, refuses the trial.
        for (int i = 0; i < agreed.length; i++) {
            final Object[] differing = agreed.clone();
            // Indices 0 to 6 are versions replaced by 8, and 7 to 10 are digests replaced by
            // OTHER, so each of the 11 runs changes exactly one argument.
            differing[i] = i < 7 ? (Object) 8 : OTHER;
            assertFalse("argument " + i, confirm(differing));
        }
        // Agreement alone is not enough: versions that are all zero are still refused.
        assertFalse(confirm(new Object[] {0, 0, 0, 0, 0, 0, 0, DIGEST, DIGEST, DIGEST, DIGEST}));
    }

    private static boolean confirm(Object[] a) {
        return WebUpdateVersionPolicy.canConfirmTrial((int) a[0], (int) a[1], (int) a[2], (int) a[3],
            (int) a[4], (int) a[5], (int) a[6], (String) a[7], (String) a[8], (String) a[9], (String) a[10]);
    }

    @Test
    public void pendingDirectoryIsNamedByVersionAndDigest() {
        final String name = WebUpdateVersionPolicy.pendingDirectoryName(7, DIGEST);
        // The name is the fixed prefix, then the version, then the full 64-character digest.
        assertEquals("web_pending_stage_v7_" + DIGEST, name);
        assertThrows(IllegalArgumentException.class, () -> WebUpdateVersionPolicy.pendingDirectoryName(0, DIGEST));
        // A zero version or a short digest throws rather than producing a name.
        assertThrows(IllegalArgumentException.class, () -> WebUpdateVersionPolicy.pendingDirectoryName(7, "abc"));
        assertTrue(WebUpdateVersionPolicy.pendingDirectoryMatches(name, 7, DIGEST));
        assertFalse(WebUpdateVersionPolicy.pendingDirectoryMatches(name, 7, OTHER));
        // Matching returns false instead of throwing for a zero version or a different digest.
        assertFalse(WebUpdateVersionPolicy.pendingDirectoryMatches(name, 0, DIGEST));
    }

    @Test
    public void sha256IsExactlySixtyFourLowercaseHexDigits() {
        assertTrue(WebUpdateVersionPolicy.isSha256(DIGEST));
        // Null, uppercase, a leading space and 63 digits are each refused.
        for (String refused : new String[] {null, DIGEST.toUpperCase(), " " + DIGEST, DIGEST.substring(1)}) {
            assertFalse(String.valueOf(refused), WebUpdateVersionPolicy.isSha256(refused));
        }
    }

    @Test
    public void bundledAssetsAreRestoredUnlessTheActiveWebVersionIsNewer() {
        // expected, trialStateReliable, webDirActive, current, activated, bundled, nativeBundledMinRequired
        final Object[][] cases = {
            {true, true, false, 7, 7, 5, 0},
            {true, true, true, 0, 0, 5, 0},
            {true, true, true, 7, 6, 5, 0},
            {true, false, true, 5, 5, 5, 0},
            {false, false, true, 6, 6, 5, 0},
            {true, true, true, 4, 4, 5, 0},
            {true, true, true, 5, 5, 5, 6},
            {false, true, true, 5, 5, 5, 5},
            {false, true, true, 6, 6, 5, 9},
        };
        // Rows with the web directory inactive, a current version of 0, or current differing from
        // activated all restore. With current, activated and bundled all at 5, a last value of 6
        // restores and 5 does not; with current at 6 above bundled 5, a last value of 9 still does
        // not.
        for (Object[] c : cases) {
            assertEquals(Arrays.toString(c), c[0], WebUpdateVersionPolicy.shouldRestoreBundled(
                (boolean) c[1], (boolean) c[2], (int) c[3], (int) c[4], (int) c[5], (int) c[6]));
        }
    }
}
