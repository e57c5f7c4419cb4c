/*
 * Tests the update check and UpdateTrust's rules. Each test gets a fresh temporary folder served
 * by the update server, plus a freshly booted app. The check reads latest.json from that folder
 * through the ApkUpdates plugin. UpdateTrust's signature, upgrade and hex rules are called
 * directly. Keys are made on the spot, not taken from the app, so the check never holds a
 * signature from the key it trusts.
 */
package dev.dranotia.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdatesTest {
    /**
     * A failed check rejects with this fixed message for the user, while the call's exception
     * carries the specific reason the tests compare.
     */
    private static final String CHECK_FAILED = "Could not check for an update. You can keep using Steps.";
    private MainActivity activity;
    private Path folder;
    private UpdateServer server;

    @Before
    public void start() throws Exception {
        // The folder starts empty until serveLatest writes latest.json into it.
        folder = Files.createTempDirectory("updates");
        server = new UpdateServer(folder);
        activity = Start.boot().get();
    }

    @After
    public void stop() { server.close(); }

    private PluginCall call(String method) throws Exception {
        return Start.settle(activity, "ApkUpdates." + method, new JSObject());
    }

    /**
     * A 256-bit elliptic-curve key pair, matching the SHA256withECDSA signatures made below.
     */
    private static KeyPair key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    private static String sign(byte[] payload, KeyPair key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.getPrivate());
        signature.update(payload);
        // The signature over the payload's SHA-256 digest, as Base64 text, which is the form
        // latest.json carries.
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Each call overwrites latest.json, so the next check reads only the last text written.
     */
    private void serveLatest(String text) throws Exception {
        Files.write(folder.resolve("latest.json"), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void checkFetchesLatestJsonAndRefusesAnotherKeysSignature() throws Exception {
        byte[] payload = "{\"schema\":1,\"appId\":\"dev.dranotia.steps\",\"versionCode\":2}".getBytes(StandardCharsets.UTF_8);
        // The payload travels as Base64 beside its signature. It is signed by a new key, so the
        // check must refuse it even though the payload is well formed.
        serveLatest("{\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\",\"signature\":\"" + sign(payload, key()) + "\"}");
        PluginCall check = call("check");
        assertEquals(CHECK_FAILED, check.getErrorMessage());
        assertEquals("The update signature is invalid.", check.getException().getMessage());
    }

    @Test
    public void downloadAndInstallNeedAPassedCheck() throws Exception {
        for (String method : new String[] {"download", "install"}) {
            // Neither method is reached without a passed check, so each rejects before it
            // downloads or installs anything.
            assertEquals("Check for an update first.", call(method).getException().getMessage());
        }
    }

    @Test
    public void checkRefusesLargeMetadataAndAnyStatusButOk() throws Exception {
        // Before latest.json exists, the check rejects as the server being unavailable.
        assertEquals("Update server unavailable.", call("check").getException().getMessage());
        // 16,384 characters of payload plus the wrapping JSON are more than the check accepts, and
        // it refuses them before any signature check.
        serveLatest("{\"payload\":\"" + "A".repeat(16_384) + "\"}");
        PluginCall check = call("check");
        assertEquals(CHECK_FAILED, check.getErrorMessage());
        assertEquals("Update metadata is too large.", check.getException().getMessage());
    }

    @Test
    public void verifyAcceptsTheKeysSignatureAndRefusesAChangedPayload() throws Exception {
        KeyPair key = key();
        // The X.509-encoded public key as Base64, which is the form verify takes.
        String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        byte[] payload = "{\"versionCode\":2}".getBytes(StandardCharsets.UTF_8);
        String signature = sign(payload, key);
        // The unchanged payload passes, which shows the verify call and the encodings agree.
        UpdateTrust.verify(payload, signature, publicKey);
        // Changes the third byte, turning "versionCode" into "wersionCode". The lambda sees the
        // same array, so the old signature no longer matches.
        payload[2]++;
        assertThrows(SecurityException.class, () -> UpdateTrust.verify(payload, signature, publicKey));
    }

    @Test
    public void requireUpgradeNeedsThisPackageAHigherCodeAndTheSameSigners() {
        Set<String> signers = Set.of("a");
        // Passes with the same package, 43 above 42, and signer sets equal in content though they
        // are different objects.
        UpdateTrust.requireUpgrade("p", 42, "p", 43, signers, Set.of("a"));
        // The cases below each change one thing: another package, an equal code, a lower code, no
        // signers at all, and a different signer. Each must throw.
        assertThrows(SecurityException.class, () -> UpdateTrust.requireUpgrade("p", 42, "q", 43, signers, signers));
        assertThrows(SecurityException.class, () -> UpdateTrust.requireUpgrade("p", 42, "p", 42, signers, signers));
        assertThrows(SecurityException.class, () -> UpdateTrust.requireUpgrade("p", 42, "p", 41, signers, signers));
        assertThrows(SecurityException.class, () -> UpdateTrust.requireUpgrade("p", 42, "p", 43, Set.of(), Set.of()));
        assertThrows(SecurityException.class, () -> UpdateTrust.requireUpgrade("p", 42, "p", 43, signers, Set.of("b")));
        // Each byte becomes two lower-case hex digits: 0 gives "00", 15 gives "0f" and -1 gives
        // "ff".
        assertEquals("000fff", UpdateTrust.hex(new byte[] {0, 15, -1}));
    }
}
