package com.lanlalix.android.rem.util.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play with the app's key.
 */
public class Security {

    private static final String TAG = Security.class.getName();

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The app's base64-encoded RSA public key from the Play Console. No key is set in this build,
     * so no purchase passes the check.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * @param signedData the purchase's original JSON
     * @param signature  the purchase's base64 signature
     * @return true only if the signature of the data is valid for the app's public key.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY)) {
            Log.w(TAG, "Purchase not verified: the app has no public key");
            return false;
        }
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase not verified: missing data or signature");
            return false;
        }
        try {
            byte[] encodedKey = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.w(TAG, "Purchase not verified: the signature does not match");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException
                | SignatureException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase not verified: " + e);
            return false;
        }
    }
}
