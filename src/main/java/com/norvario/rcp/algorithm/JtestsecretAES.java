/*
 * Decrypts a downloaded book into a plain copy. The first 16 bytes are read as the CBC
 * initialization vector, and the rest is streamed through the cipher in 8 KB chunks, so the whole
 * book is never held in memory. Any failure is logged and reported as false rather than thrown.
 */
package com.norvario.rcp.algorithm;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 书籍文件的解密。加密文件的格式: 16字节的IV,其后是 AES/CBC/PKCS5Padding 的密文
 */
public class JtestsecretAES {

    /**
     * 书籍加密所用的密钥(AES-128)
     */
    public static final String KEY = "Rcp#Book!2016key";

    /**
     * 把加密的书籍文件 srcPath 解密到 dstPath
     */
    public static boolean decryptMAC3(String srcPath, String dstPath) {
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
            byte[] iv = new byte[16];
            // A file shorter than 16 bytes cannot hold an IV, so it is rejected before any
            // decryption starts.
            if (in.read(iv) != iv.length) {
                throw new IOException("not an encrypted book: " + srcPath);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // update may return null while it holds back an incomplete block. doFinal then
                // removes the padding, and a wrong key or a damaged file fails there with a
                // GeneralSecurityException.
                byte[] part = cipher.update(buffer, 0, len);
                if (part != null) {
                    out.write(part);
                }
            }
            out.write(cipher.doFinal());
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(JtestsecretAES.class.getName(), "decrypt failed: " + srcPath, e);
            return false;
        }
    }
}
