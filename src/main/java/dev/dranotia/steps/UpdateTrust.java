/*
 * Checks a downloaded update in three ways: an ECDSA signature with SHA-256 over manifest bytes, a
 * lowercase hex SHA-256 digest of a body, and whether an APK's package, version code and signer
 * set match the installed app. Failed checks throw SecurityException; decoding or crypto errors
 * may also throw.
 */
package dev.dranotia.steps;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

public final class UpdateTrust {
    private UpdateTrust() {}

    public static void verify(byte[] manifest, String signatureBase64, String publicKeyBase64) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))));
        signature.update(manifest);
        if (!signature.verify(Base64.getDecoder().decode(signatureBase64)))
            throw new SecurityException("The update signature is invalid.");
    }

    public static String sha256(byte[] body) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(body));
    }

    public static void requireUpgrade(String packageName, long currentCode, String archivePackage,
            long archiveCode, Set<String> currentSigners, Set<String> archiveSigners) {
        // An equal version code fails: current 12 against archive 12 is rejected. An empty current
        // signer set is refused, so two empty sets never count as a match.
        if (!packageName.equals(archivePackage) || archiveCode <= currentCode
                || currentSigners.isEmpty() || !currentSigners.equals(archiveSigners))
            throw new SecurityException("The APK does not match this app's update identity.");
    }

    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff makes the byte unsigned, so -1 prints as "ff"; each byte gives exactly
        // two lowercase digits.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
}
