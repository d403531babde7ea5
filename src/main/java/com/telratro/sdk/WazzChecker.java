/*
 * Decides whether the running package is signed by an allowed certificate. Each signing
 * certificate is hashed with SHA-1 and its hex text is compared against a fixed list.
 * WazzApplicationInstance.init uses the result to block start-up in release, and the facade
 * exposes it through isWrongAppSignature.
 */
package com.telratro.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;

public class WazzChecker {
    private static final String[] ALLOWED_SHA = {
            "cf4955b43064034b9ac5b7efb85054ed6910b5a4",
            "30FAFC5F84FFA1215811FDA92315DF29BDDAED47",
            "7796DD0E101A0D83DB359C06C7960486528596EB",
            "33822B2D1DD01CB5382755752B7DA2F28EEFDA10",
            "AF111C4BC8D06C495A74F19A7DBA242E19D41B2A",
            "847F3EB5B79316038899B07A76F4C338AE71EF4A",
            "3595F4453672F5F673AAA57AE76B9ECB629040B8",
            "CCB4FAE7FBEE1CCD3A6E2855F7C209B88F828D22",
            "10D4F077E2C65F652A186BDF73BB50D39301FB68"
    };

    /**
     * The apk is wrong when the SHA-1 of none of its signing certificates is in ALLOWED_SHA.
     */
    public static boolean isWrongAppSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            for (Signature signature : signatures) {
                // Signum 1 makes the digest read as a positive number, and %040x left-pads to 40
                // hex digits. Without the padding, a digest whose first byte is 0x0a would print
                // as "a..." instead of "0a..." and never match.
                String sha = String.format("%040x", new BigInteger(1, sha1.digest(signature.toByteArray())));
                for (String allowed : ALLOWED_SHA) {
                    // equalsIgnoreCase is needed because the list mixes lower-case and upper-case
                    // hex.
                    if (allowed.equalsIgnoreCase(sha)) return false;
                }
            }
        } catch (Exception ignore) {
        }
        // Reached when no certificate matched, including an empty array, and after any swallowed
        // exception, such as a missing package, no SHA-1 provider or a null signature array. Every
        // failure therefore counts as a wrong signature.
        return true;
    }
}
