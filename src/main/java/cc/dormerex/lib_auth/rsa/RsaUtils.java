/*
 * Offers RSA helpers: a key pair generator that stores both Base64 keys in shared static fields,
 * block-wise decryption that reads the stored private key, and encryption that passes data and a
 * public-key part from string resources to an RsaSoUtils built on first use. setContext must run
 * before encrypt, because the key part is read through the stored Context.
 */
package cc.dormerex.lib_auth.rsa;

import android.content.Context;
import android.util.Base64;

import cc.dormerex.lib_auth.R;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {
    private static final String ALGORITHM = "RSA";

    private static final String PUBLICK_EY = "PUBLICK_EY";
    private static final String PRIVATE_KEY = "PRIVATE_KEY";

    private static final String CIPHER_EN = "RSA/ECB/PKCS1Padding";

    private static final String CIPHER_DE = "RSA/ECB/PKCS1Padding";

    // RSA最大加密明文大小
    private static final int MAX_ENCRYPT_BLOCK = 117;

    // RSA最大解密密文大小
    private static final int MAX_DECRYPT_BLOCK = 128;

    /**
     * Key size in bits; a 1024-bit key gives a 128-byte ciphertext block, which matches
     * MAX_DECRYPT_BLOCK.
     */
    private static final Integer KEY_LENGTH = 1024;
    private static Context mContext;

    private static String privateKeyStr = "YOUR_RSA_PRIVATE_KEY";
    private static String publicKeyStr = "";

    // Made on first use, so setContext runs where librsa_lib is missing.
    private static RsaSoUtils rsaSoUtils;

    public static void setContext(Context context) {
        RsaUtils.mContext = context;
    }

    /***
     * 生成密钥对
     * @throws NoSuchAlgorithmException
     */
    public static void genKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM);
        keyPairGen.initialize(KEY_LENGTH);
        // 生成密钥对
        KeyPair keyPair = keyPairGen.generateKeyPair();
        // Overwrites both stored key strings, so any later decryptByPrivateKey call uses the new
        // private key.
        publicKeyStr = Base64.encodeToString(keyPair.getPublic().getEncoded(),
                Base64.DEFAULT);
        privateKeyStr = Base64.encodeToString(keyPair.getPrivate().getEncoded(),
                Base64.DEFAULT);
    }

    public static String encrypt(byte[] data) {
        if (rsaSoUtils == null) rsaSoUtils = new RsaSoUtils();
        // mContext must already be set through setContext, or reading the key part throws a
        // NullPointerException.
        return rsaSoUtils.encrypt(data, getPublicKeyPart4());
    }



    /***
     * 私钥解密
     * @param encryptedData
     * @return
     * @throws Exception
     */
    public static byte[] decryptByPrivateKey(byte[] encryptedData) throws Exception {

        // 得到私钥
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr.getBytes(),Base64.DEFAULT));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        // The stored key must decode from Base64 to PKCS#8 bytes, or generatePrivate throws and
        // the exception reaches the caller.
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        // 对数据解密
        Cipher cipher = Cipher.getInstance(CIPHER_DE);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        int inputLen = encryptedData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;

        // 对数据分段解密
        while (inputLen - offSet > 0) {
            // Decrypts the input in 128-byte ciphertext blocks, each through its own doFinal; for
            // 300 bytes this uses offsets 0, 128 and 256 with lengths 128, 128 and 44.
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
            }
            out.write(cache);
            i++;
            // The offset is recomputed from the block count rather than incremented, which gives
            // the same 128-byte steps.
            offSet = i * MAX_DECRYPT_BLOCK;
        }

        byte[] decryptedData = out.toByteArray();
        out.close();

        return decryptedData;
    }

    private static String getPublicKeyPart4(){
        return mContext.getString(R.string.rsa_part4);
    }

}
