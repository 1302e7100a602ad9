/*
 * Recovers text from one string that carries its own key. The input is split on the literal "%20":
 * the second and fourth pieces are interleaved into the key, and the third is Base64-decoded,
 * AES-decrypted and read as UTF-8. A failure during decoding or decryption is logged and returns
 * null.
 */
package com.raldetix.mojif.bqlive.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private static String transformation = "AES/ECB/PKCS5Padding";
    public static String decrypt(String cipherText){
        // The input needs at least four pieces, and the first is ignored. With fewer pieces, an
        // ArrayIndexOutOfBoundsException is thrown before the try block, so it reaches the caller
        // instead of returning null.
        String[] parts=cipherText.split("%20");
        String key1=parts[1];
        String key2=parts[3];
        String inputText=parts[2];
        String secretKey=interleave(key1,key2);
        try {
            byte[] decrypted = aesDecrypt(base64Decode(inputText),buildKey(secretKey));
            return new String(decrypted, "UTF-8");

        }
        catch (Exception e){
            Log.i("AesDecryptor","secret:" + e);
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Alternates characters, so "abc" and "xyz" give "axbycz". When the lengths differ, input1 is
     * expected to be one longer: "abc" and "xy" give "axbyc". Any other difference either drops
     * characters or throws.
     */
    private static String interleave(String input1,String input2){
        StringBuilder sb=new StringBuilder();
        if(input1.length()==input2.length()) {
            for (int i = 0; i < input1.length(); i++) {
                sb.append(input1.charAt(i));
                sb.append(input2.charAt(i));
            }
        }
        else{
            for (int i = 0; i < input2.length(); i++) {
                sb.append(input1.charAt(i));
                sb.append(input2.charAt(i));
            }
            sb.append(input1.charAt(input1.length() - 1));
        }
        return sb.toString();
    }

    private static byte[] aesDecrypt(byte[] cipherText, SecretKeySpec keySpec)
            throws Exception
    {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return cipher.doFinal(cipherText);
    }

    private static SecretKeySpec buildKey(String secretKey) {
        // Uses the platform default charset. AES only accepts 16, 24 or 32 key bytes; any other
        // length makes init throw, and decrypt then returns null.
        return new SecretKeySpec(secretKey.getBytes(), "AES");
    }

    private static byte[] base64Decode(String input){
        try {
            byte[] textBytes = input.getBytes("UTF-8");
            // Malformed Base64 throws IllegalArgumentException, which decrypt also catches.
            return Base64.decode(textBytes, 0, textBytes.length, Base64.DEFAULT);
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return null;
    }
}
