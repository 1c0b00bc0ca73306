/*
 * Checks a base64 RSA signature over purchase data against a base64 X.509 public key. Every
 * failure returns false instead of throwing: empty input, bad key, bad base64 or a signature that
 * does not match. Each failure is logged under one tag.
 */
package com.talrolio.engine.library.googlePlayBilling3;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks that purchase data was signed by Google Play with the private key of the app's
 *  public key (base64 X.509, RSA, SHA1withRSA). Anything missing or malformed fails. */
public class Security {
    private static final String TAG = "IABUtil/Security";

    /**
     * All three arguments must be non-empty. The signed data is hashed as its UTF-8 bytes, so the
     * string must be passed exactly as it was signed.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            // The digest and padding must match those used for signing; a signature made with any
            // other algorithm fails to verify.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
            Log.w(TAG, "Signature verification failed.");
        } catch (Exception e) { // bad key, bad base64, bad signature encoding
            Log.w(TAG, "Purchase verification failed: " + e);
        }
        // Reached after a failed verify or a caught exception.
        return false;
    }
}
