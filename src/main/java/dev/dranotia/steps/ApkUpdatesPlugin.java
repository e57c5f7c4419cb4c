/*
 * Runs a three-step update flow for the web layer. check fetches signed metadata, validates it and
 * keeps it in pending when it names a newer version. download then fetches that APK into the cache
 * and checks its size, hash and archive before moving it into place. install checks the cached
 * file again and either opens the unknown-sources settings or hands the file to the system
 * installer. All three run on one single-thread executor, so they execute in call order and share
 * pending without overlapping, and every network request goes to one HTTPS host with redirects
 * off.
 */
package dev.dranotia.steps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Checks for, downloads and installs APK updates through Android's installer. */
@CapacitorPlugin(name = "ApkUpdates")
public class ApkUpdatesPlugin extends Plugin {
    /**
     * connect accepts only this host, and check requires apkUrl to equal a path built from it.
     */
    private static final String ORIGIN = "https://steps.example";
    /**
     * Upper bound for the metadata size field: 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private static final long MAX_APK_BYTES = 100L * 1024 * 1024;
    /**
     * Key passed to UpdateTrust.verify along with the signature over the metadata payload.
     */
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbivke8qyOSn77AUmIMC9Caus6kue5/MAYfA87fmzl7TUOvzXTIL6ZJMTd17dQh9ZxZrN2iuR3uTdbH3UxWoOLQ==";

    /**
     * Serialises check, download and install, so pending is only ever read or written from this
     * one thread; handleOnDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Metadata from the last check that found a newer version; download and install refuse to run
     * while it is null.
     */
    private JSONObject pending;

    @PluginMethod
    public void check(PluginCall call) {
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Cleared first, so a failed check, or one that finds no newer version, leaves
                // download and install blocked.
                pending = null;
                connection = connect(ORIGIN + "/updates/latest.json");
                byte[] body;
                try (InputStream stream = connection.getInputStream()) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int read; (read = stream.read(chunk)) != -1;) {
                        // Caps the metadata at 16,384 bytes: with 12,288 buffered, a 4,096-byte
                        // read reaches exactly 16,384 and passes, and any further byte throws.
                        if (buffer.size() + read > 16_384) {
                            throw new SecurityException("Update metadata is too large.");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    body = buffer.toByteArray();
                }
                JSONObject signed = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // The response wraps a Base64 payload and its signature; the payload is parsed
                // only after verify returns.
                byte[] payload = Base64.getDecoder().decode(signed.getString("payload"));
                UpdateTrust.verify(payload, signed.getString("signature"), PUBLIC_KEY);
                JSONObject metadata = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                long latest = metadata.getLong("versionCode");
                // Any failed rule rejects the check. The versionCode must fit in an int because
                // older Android versions report it as an int. apkUrl must match the derived path
                // exactly, so versionCode 42 needs ORIGIN + "/updates/steps-42.apk".
                if (metadata.getInt("schema") != 1
                        || !getContext().getPackageName().equals(metadata.getString("appId"))
                        || latest < 1
                        || latest > Integer.MAX_VALUE
                        || metadata.getLong("size") < 1
                        || metadata.getLong("size") > MAX_APK_BYTES
                        || !metadata.getString("sha256").matches("[0-9a-f]{64}")
                        || !metadata.getString("apkUrl").equals(ORIGIN + "/updates/steps-" + latest + ".apk")
                        || !metadata.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
                    throw new SecurityException("Invalid update metadata.");
                }
                // Compares against the installed versionCode; an equal or older release resolves
                // with available false and leaves pending null.
                boolean available = latest > version(installed());
                if (available) pending = metadata;
                JSObject result = new JSObject();
                result.put("available", available);
                result.put("version", metadata.getString("versionName"));
                result.put("versionCode", latest);
                call.resolve(result);
            } catch (Exception error) {
                // JSON errors, signature failures and network errors all end here with one
                // user-facing message.
                call.reject("Could not check for an update. You can keep using Steps.", error);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        worker.execute(() -> {
            // Data is written to a separate .part file, so an interrupted download never
            // overwrites update.apk.
            File part = new File(getContext().getCacheDir(), "updates/update.part");
            HttpURLConnection connection = null;
            try {
                JSONObject metadata = requirePending();
                if (!part.getParentFile().isDirectory() && !part.getParentFile().mkdirs()) {
                    throw new IOException("Could not create update storage.");
                }
                connection = connect(metadata.getString("apkUrl"));
                // The size field is both the byte cap and the progress divisor; check requires it
                // to be at least 1, so the division cannot be by zero.
                long expected = metadata.getLong("size");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long received = 0;
                int lastPercent = -1;
                try (InputStream stream = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(part)) {
                    byte[] chunk = new byte[65536];
                    for (int read; (read = stream.read(chunk)) != -1;) {
                        received += read;
                        // Stops as soon as the stream exceeds the declared size instead of storing
                        // the extra bytes first.
                        if (received > expected) throw new SecurityException("The APK is larger than expected.");
                        output.write(chunk, 0, read);
                        digest.update(chunk, 0, read);
                        // Example: 65,536 of 1,000,000 bytes gives 6,553,600 / 1,000,000 = 6; an
                        // event fires only when this integer changes.
                        int percent = (int) (received * 100 / expected);
                        if (percent != lastPercent) {
                            JSObject progress = new JSObject();
                            progress.put("percent", percent);
                            notifyListeners("progress", progress);
                            lastPercent = percent;
                        }
                    }
                    // Flushes the file to storage before it is verified and moved.
                    output.getFD().sync();
                }
                // The byte count must equal the declared size exactly, and the hash must match; a
                // short stream that ended early fails here.
                if (received != expected || !UpdateTrust.hex(digest.digest()).equals(metadata.getString("sha256"))) {
                    throw new SecurityException("The APK download could not be verified.");
                }
                // Parses the file as an APK and checks its version, package and signers against
                // the installed app.
                verifyArchive(part, metadata);
                // Installs the verified file as update.apk, replacing an earlier download; both
                // paths share one directory.
                Files.move(part.toPath(), apk().toPath(), StandardCopyOption.REPLACE_EXISTING);
                JSObject result = new JSObject();
                result.put("ready", true);
                call.resolve(result);
            } catch (Exception error) {
                // Removes the partial file on any failure; an update.apk from an earlier download
                // is left in place.
                part.delete();
                call.reject("Could not download and verify the update. Try again.", error);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                JSONObject metadata = requirePending();
                File apk = apk();
                // The cached file is checked again here because it can change after download; the
                // cheap length test comes before hashing.
                if (apk.length() != metadata.getLong("size")) {
                    throw new SecurityException("Download the update again.");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream stream = new FileInputStream(apk)) {
                    byte[] chunk = new byte[65536];
                    for (int read; (read = stream.read(chunk)) != -1;) digest.update(chunk, 0, read);
                }
                if (!UpdateTrust.hex(digest.digest()).equals(metadata.getString("sha256"))) {
                    throw new SecurityException("Download the update again.");
                }
                verifyArchive(apk, metadata);

                // Without permission to install unknown apps, the settings screen for this package
                // opens and the installer is not started.
                if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                    // Activities start on the UI thread; the call resolves with permissionRequired
                    // true so the caller can call install again after the user grants it.
                    getActivity().runOnUiThread(() -> {
                        try {
                            getActivity().startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getContext().getPackageName())));
                            JSObject result = new JSObject();
                            result.put("permissionRequired", true);
                            call.resolve(result);
                        } catch (Exception error) {
                            call.reject("Open Android settings and allow updates from Steps.", error);
                        }
                    });
                    // Stops here so the installer intent is not sent without the permission.
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    try {
                        // The authority must match a FileProvider declared for this package, or
                        // getUriForFile throws and the call is rejected.
                        Uri uri = FileProvider.getUriForFile(getContext(),
                                getContext().getPackageName() + ".fileprovider", apk);
                        Intent install = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(install);
                        JSObject result = new JSObject();
                        result.put("permissionRequired", false);
                        // Resolves once the installer screen is opened, not after the package is
                        // installed.
                        call.resolve(result);
                    } catch (Exception error) {
                        call.reject("Could not open the Android installer.", error);
                    }
                });
            } catch (Exception error) {
                // Covers a missing check, a cache file that no longer matches the metadata and a
                // failed archive check.
                call.reject("Could not install the update. Try downloading it again.", error);
            }
        });
    }

    private JSONObject requirePending() {
        // Raised when check was not run or found no newer version.
        if (pending == null) throw new IllegalStateException("Check for an update first.");
        return pending;
    }

    /**
     * Same directory as update.part, so the move in download stays within one folder.
     */
    private File apk() { return new File(getContext().getCacheDir(), "updates/update.apk"); }

    private HttpURLConnection connect(String address) throws Exception {
        URL url = new URL(address);
        // getPort returns -1 only when the URL names no port, so an explicit port such as :443 is
        // also refused.
        if (!url.getProtocol().equals("https") || !url.getHost().equals("steps.example")
                || url.getPort() != -1) {
            throw new SecurityException("Unexpected update address.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        // With redirects off, a 3xx response fails the 200 check below and is never followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Reading the response code sends the request, so non-200 responses fail before any body
        // is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update server unavailable.");
        }
        return connection;
    }

    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), flags());
    }

    /** Package flags that include the signing certificates. */
    private int flags() {
        // From API 28, signer data comes from signingInfo, which this flag fills; earlier versions
        // use the legacy signatures array.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private long version(PackageInfo info) {
        // getLongVersionCode exists only from API 28; earlier versions expose the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private Set<String> signers(PackageInfo info) throws Exception {
        // Each signer certificate is reduced to a SHA-256 string; a null array yields an empty
        // set.
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        HashSet<String> value = new HashSet<>();
        if (signers != null) for (Signature signer : signers) value.add(UpdateTrust.sha256(signer.toByteArray()));
        return value;
    }

    private void verifyArchive(File apk, JSONObject metadata) throws Exception {
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK, which is
        // rejected along with a version that differs from the metadata.
        PackageInfo candidate = getContext().getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), flags());
        if (candidate == null || version(candidate) != metadata.getLong("versionCode")) {
            throw new SecurityException("The APK version is invalid.");
        }
        PackageInfo current = installed();
        // Hands package names, versions and signer sets of the installed app and the candidate to
        // UpdateTrust.requireUpgrade, which is the last check before download or install
        // continues.
        UpdateTrust.requireUpgrade(current.packageName, version(current), candidate.packageName,
                version(candidate), signers(current), signers(candidate));
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts a running check or download and drops any queued calls.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
