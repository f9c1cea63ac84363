/*
 * Computes the value used to check a login signature. The map's values are concatenated in sorted
 * key order, the literal app key is appended, and the result is MD5-hashed and returned as hex.
 * MainActivity compares this value with the signature field from the SDK.
 */
package com.valnero.socen;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

public class Singnature {

    public static String singnature(Map<String, Object> map) {

        String paramstr="";
        Object[] keys=map.keySet().toArray();
        // The keys are sorted in natural order and only their values are concatenated. For
        // example, {uuid:"a", time:5} gives "5a" followed by the key. A null value is appended as
        // "null".
        Arrays.sort(keys);

        for(int i=0;i<keys.length;i++)
        {
            paramstr+=map.get(keys[i]);
        }
        paramstr += "YOUR_APP_KEY";

        return md5(paramstr).toLowerCase();
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes("utf-8"));
            return getMD5String(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each byte becomes two hex digits. A negative byte is shifted by 256 and values under 16 get
     * a leading zero, so -1 gives "ff" and 10 gives "0a".
     */
    private static String getMD5String(byte[] bytes) {
        StringBuffer buffer = new StringBuffer("");
        int tem = 0;
        for (int i = 0; i < bytes.length; i++) {
            tem = bytes[i];
            if (tem < 0) {
                tem += 256;
            }

            if (tem < 16) {
                buffer.append("0");
            }
            buffer.append(Integer.toHexString(tem));

        }
        return buffer.toString();
    }
}
