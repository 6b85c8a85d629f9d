/*
 * Converts between byte arrays and lowercase hex strings of an expected byte length, throwing
 * IllegalArgumentException when the length is not exactly two hex characters per byte.
 */
package com.obnefen.mdglib;

public class HexCodec {
    public static byte[] hexToBytes(String hexstr, int expected_bytes)
    {
        if (hexstr.length() != expected_bytes*2)
            throw new IllegalArgumentException("must get string with two chars/byte.");

        byte[] res = new byte[expected_bytes];

        for (int i=0; i< expected_bytes; i++)
        {
            String b = hexstr.substring(i*2, i*2+2);
            // Each two-character slice is parsed in base 16 and narrowed to a byte, so "ff"
            // becomes -1; a non-hex slice makes Integer.valueOf throw NumberFormatException.
            res[i] = (byte)Integer.valueOf(b, 16).intValue();
        }

        return res;
    }

    public static String bytesToHex(byte[] data, int expected_bytes)
    {
        if (data.length != expected_bytes)
            throw new IllegalArgumentException("must get byte[] with correct number of bytes");

        StringBuilder res = new StringBuilder(expected_bytes*2 + 2);
        for (byte b: data)
        {
            int intval = (int)b & 0xff;
            // Masking gives 0..255, and values below 16 get a leading zero so each byte yields two
            // characters, e.g. 0x0a gives "0a".
            if (intval < 16)
                res.append("0");
            res.append(Integer.toHexString(intval));
        }
        String hexstr = res.toString();
        if (hexstr.length() != expected_bytes*2) {
            throw new IllegalArgumentException("failed to represent bytes correctly, length is wrong...");
        }
        return hexstr;
    }

}
