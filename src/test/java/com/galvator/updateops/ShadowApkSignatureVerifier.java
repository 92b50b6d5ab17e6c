package com.galvator.updateops;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.util.apk.ApkSignatureVerifier;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the device's APK signature check, which Robolectric can't run (it goes
 * through native code): the signer certificate of a v1 (JAR) signed APK, read with java.util.jar,
 * so that getPackageArchiveInfo(..., GET_SIGNATURES) gives the APK's real signature.
 */
@Implements(value = ApkSignatureVerifier.class, isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {

    @Implementation
    protected static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSchemeVersion) {
        return unsafeGetCertsWithoutVerification(input, apkPath, minSchemeVersion);
    }

    @Implementation
    protected static ParseResult<SigningDetails> unsafeGetCertsWithoutVerification(
            ParseInput input, String apkPath, int minSchemeVersion) {
        try {
            Signature[] signatures = {new Signature(certificateOf(apkPath))};
            return input.success(new SigningDetails(signatures, SigningDetails.SignatureSchemeVersion.JAR));
        } catch (Exception e) {
            return input.error("No certificate in " + apkPath + ": " + e);
        }
    }

    /** The DER bytes of the APK's signer certificate. */
    public static byte[] certificateOf(String apkPath) throws IOException, java.security.cert.CertificateException {
        try (JarFile jar = new JarFile(apkPath)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // a JarEntry knows its signers only once it has been read through
            jar.getInputStream(manifest).readAllBytes();
            return manifest.getCertificates()[0].getEncoded();
        }
    }
}
