package com.raldetix.mojif.bqlive.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private static String transformation = "AES/ECB/PKCS5Padding";
    public static String decrypt(String secret){
        String[] params=secret.split("%20");
        String key1=params[1];
        String key2=params[3];
        String inputText=params[2];
        String secretKey=interleave(key1,key2);
        try {
            byte[] bytesEncrypted = aesDecrypt(base64Decode(inputText),buildKey(secretKey));
            String text = new String(bytesEncrypted, "UTF-8");
            return text;

        }
        catch (Exception e){
            Log.i("AesDecryptor","secret:" + e);
            e.printStackTrace();
        }
        return null;
    }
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
        try
        {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] result=cipher.doFinal(cipherText);
            return result;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    private static SecretKeySpec buildKey(String secretKey) {
        SecretKeySpec sks = new SecretKeySpec(secretKey.getBytes(), "AES");
        return sks;
    }

    private static byte[] base64Decode(String input){
        try {
            byte[] textBytes = input.getBytes("UTF-8");
            byte[] decoded = Base64.decode(textBytes, 0, textBytes.length, Base64.DEFAULT);
            return decoded;
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return null;
    }
}
