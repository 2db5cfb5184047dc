/*
 * Checks whether the running app's signing certificates match an allow-list stored as a raw text
 * resource. verifyAppSignature loads the allow-list first. It then turns each signing certificate
 * that PackageManager reports into colon-separated uppercase SHA-256 hex and looks for any match.
 * Both sides must use the same text form, which is why the resource lines are trimmed and
 * upper-cased. An empty allow-list, or any exception while reading the app's signatures, makes the
 * check pass. An app that reports no signatures fails against a non-empty list.
 */
package cc.dormerex.secretary.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import cc.dormerex.secretary.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class SignatureVerifier {

    private SignatureVerifier() { }

    /**
     * On API 28 and later, a single signer yields its whole rotation history, so the fingerprint
     * of an earlier key in the lineage also matches. Multiple signers yield only the current
     * signer set. A null signingInfo or a null signatures array returns an empty set.
     */
    private static Set<String> getCurrentAppSha256Fingerprints(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        Set<String> fingerprints = new HashSet<>();
        PackageManager pm = context.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi.signingInfo != null) {
                SigningInfo signingInfo = pi.signingInfo;
                Signature[] sigs;
                if (signingInfo.hasMultipleSigners()) {
                    sigs = signingInfo.getApkContentsSigners();
                } else {
                    sigs = signingInfo.getSigningCertificateHistory();
                }
                for (Signature sig : sigs) {
                    fingerprints.add(toSha256ColonHex(sig.toByteArray()));
                }
            }
        } else {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi.signatures;
            if (sigs != null) {
                for (Signature sig : sigs) {
                    fingerprints.add(toSha256ColonHex(sig.toByteArray()));
                }
            }
        }
        return fingerprints;
    }

    private static Set<String> loadAllowedFingerprints(Context context) {
        Set<String> fingerprints = new HashSet<>();
        try {
            InputStream is = null;
            try {
                is = context.getResources().openRawResource(R.raw.allowed_signatures);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Upper-casing lets lowercase hex entries match the output of
                        // toSha256ColonHex. Blank lines are skipped, and no other check is made on
                        // the line format.
                        String trimmed = line.trim().toUpperCase(Locale.US);
                        if (!trimmed.isEmpty()) {
                            fingerprints.add(trimmed);
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception ignored) {
            // 读取失败时返回已读取到的指纹
        }
        return fingerprints;
    }

    /**
     * SHA-256 gives 32 bytes, so the result is 32 two-digit pairs joined by 31 colons, 95
     * characters in all. A byte of -1 formats as FF because %X on a negative Byte adds 256.
     */
    private static String toSha256ColonHex(byte[] cert) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] fingerprint = digest.digest(cert);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fingerprint.length; i++) {
            // 使用 Locale.US 格式化为大写十六进制
            sb.append(String.format(Locale.US, "%02X", fingerprint[i]));
            if (i < fingerprint.length - 1) sb.append(":");
        }
        return sb.toString();
    }

    /**
     * 执行签名校验；当前签名与白名单中任一指纹匹配时返回 true，否则返回 false。
     */
    public static boolean verifyAppSignature(Context context) {
        // Loading swallows read errors, so a missing or unreadable resource also reaches this
        // point as an empty set.
        Set<String> allowed = loadAllowedFingerprints(context);
        if (allowed.isEmpty()) {
            // 白名单未配置时放行
            return true;
        }
        try {
            Set<String> current = getCurrentAppSha256Fingerprints(context);
            for (String fp : current) {
                if (allowed.contains(fp)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // 获取签名失败时放行
            return true;
        }
    }
}
