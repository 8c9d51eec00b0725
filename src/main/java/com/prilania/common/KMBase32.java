/*
 * Converts byte arrays to and from base-32 text using the digits 0-9 and then the letters A-V,
 * with no padding characters. encode packs each 5 input bytes into 8 characters and writes a
 * shorter group for a tail of 1-4 bytes. decode reverses this and sizes its output from the text
 * length. Both work through the per-character helpers, and a null input gives null in either
 * direction.
 */
package com.prilania.common;

import java.security.InvalidParameterException;

public abstract class KMBase32 {

    /**
     * An empty array gives an empty string; a tail of 1, 2, 3 or 4 bytes adds 2, 4, 5 or 7
     * characters after the full groups.
     */
    public static String encode(byte[] rawBytes) {
        String result = null;
        if (rawBytes != null) {
            StringBuilder sb = new StringBuilder((((rawBytes.length + 4) / 5) * 8));
            int i = 0;
            int len = rawBytes.length;
            // Each pass splits 40 bits into eight 5-bit values, most significant first; the 0xFF
            // and 31 masks keep the sign-extended bits of negative bytes out of each value.
            while (i + 5 <= len) {
                sb.append(toBase32Char((rawBytes[i] & 0xFF) >>> 3));
                sb.append(toBase32Char(((rawBytes[i  ] & 7) << 2) | ((rawBytes[i+1] & 0xFF) >>> 6)));
                sb.append(toBase32Char((rawBytes[i+1] >>> 1) & 31));
                sb.append(toBase32Char(((rawBytes[i+1] & 1) << 4) | ((rawBytes[i+2] & 0xFF) >>> 4)));
                sb.append(toBase32Char(((rawBytes[i+2] & 15) << 1) | ((rawBytes[i+3] & 0xFF) >>> 7)));
                sb.append(toBase32Char((rawBytes[i+3] >>> 2) & 31));
                sb.append(toBase32Char(((rawBytes[i+3] & 3) << 3) | ((rawBytes[i+4] & 0xFF) >>> 5)));
                sb.append(toBase32Char(rawBytes[i+4] & 31));
                i+=5;
            }

            // A tail is encoded the same way, with its last value padded by zero bits on the
            // right: a single byte 0xFF gives 31 ('V') and 7 << 2 = 28 ('S'), so "VS".
            switch (len - i) {
                case 0 :
                    break;
                case 1 :
                    sb.append(toBase32Char((rawBytes[i] & 0xFF) >>> 3));
                    sb.append(toBase32Char((rawBytes[i] & 7) << 2));
                    break;
                case 2 :
                    sb.append(toBase32Char((rawBytes[i] & 0xFF) >>> 3));
                    sb.append(toBase32Char(((rawBytes[i  ] & 7) << 2) | ((rawBytes[i+1] & 0xFF) >>> 6)));
                    sb.append(toBase32Char((rawBytes[i+1] >>> 1) & 31));
                    sb.append(toBase32Char((rawBytes[i+1] & 1) << 4));
                    break;
                case 3 :
                    sb.append(toBase32Char((rawBytes[i] & 0xFF) >>> 3));
                    sb.append(toBase32Char(((rawBytes[i  ] & 7) << 2) | ((rawBytes[i+1] & 0xFF) >>> 6)));
                    sb.append(toBase32Char((rawBytes[i+1] >>> 1) & 31));
                    sb.append(toBase32Char(((rawBytes[i+1] & 1) << 4) | ((rawBytes[i+2] & 0xFF) >>> 4)));
                    sb.append(toBase32Char((rawBytes[i+2] & 15) << 1));
                    break;
                case 4 :
                    sb.append(toBase32Char((rawBytes[i] & 0xFF) >>> 3));
                    sb.append(toBase32Char(((rawBytes[i  ] & 7) << 2) | ((rawBytes[i+1] & 0xFF) >>> 6)));
                    sb.append(toBase32Char((rawBytes[i+1] >>> 1) & 31));
                    sb.append(toBase32Char(((rawBytes[i+1] & 1) << 4) | ((rawBytes[i+2] & 0xFF) >>> 4)));
                    sb.append(toBase32Char(((rawBytes[i+2] & 15) << 1) | ((rawBytes[i+3] & 0xFF) >>> 7)));
                    sb.append(toBase32Char((rawBytes[i+3] >>> 2) & 31));
                    sb.append(toBase32Char((rawBytes[i+3] & 3) << 3));
                    break;
                default:
                    break;
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Returns null when the length mod 8 is 1, 3 or 6, or when any character is outside 0-9, A-V
     * and a-v.
     */
    public static byte[] decode(String eval) {
        byte[] result = null;
        if (eval != null) {
            // For example, 13 characters give one full group of 5 bytes plus 3 bytes for a
            // 5-character tail, 8 in all.
            int num = eval.length() / 8 * 5;
            switch (eval.length() % 8) {
                case 7:
                    num += 4;
                    break;
                case 5:
                    num += 3;
                    break;
                case 4:
                    num += 2;
                    break;
                case 2:
                    num += 1;
                    break;
                case 0:
                    break;
                default:
                    return result;
            }
            result = new byte[num];
            byte[] b = new byte[8];
            try {
                int i = 0;
                int j = 0;
                for (; i+8 <= eval.length(); i+=8) {
                    for (int k=0; k<8; k++) {
                        b[k] = toBase32Byte(eval.charAt(i+k));
                    }
                    // Each expression stays within 0..255, and the cast turns values above 127
                    // into negative bytes.
                    result[j++] = (byte) ((b[0] << 3) | ((b[1] >>> 2) & 7));
                    result[j++] = (byte) (((b[1] & 3) << 6) | (b[2] << 1) | ((b[3] >>> 4) & 1));
                    result[j++] = (byte) (((b[3] & 15) << 4) | ((b[4] >>> 1) & 15));
                    result[j++] = (byte) (((b[4] & 1) << 7) | (b[5] << 2) | ((b[6] >>> 3) & 3));
                    result[j++] = (byte) (((b[6] & 7) << 5) | b[7]);
                }

                // Tail values fill the start of b; the later slots still hold the previous group,
                // but each case below reads only indices below the tail length.
                for (int k=0; i<eval.length(); i++, k++) {
                    b[k] = toBase32Byte(eval.charAt(i));
                }
                // Bits past the last whole byte are dropped, so "VS" decodes to (31 << 3) | ((28
                // >>> 2) & 7) = 248 | 7 = 255.
                switch (eval.length() % 8) {
                    case 0:
                        break;
                    case 2:
                        result[j++] = (byte) ((b[0] << 3) | ((b[1] >>> 2) & 7));
                        break;
                    case 4:
                        result[j++] = (byte) ((b[0] << 3) | ((b[1] >>> 2) & 7));
                        result[j++] = (byte) (((b[1] & 3) << 6) | (b[2] << 1) | ((b[3] >>> 4) & 1));
                        break;
                    case 5:
                        result[j++] = (byte) ((b[0] << 3) | ((b[1] >>> 2) & 7));
                        result[j++] = (byte) (((b[1] & 3) << 6) | (b[2] << 1) | ((b[3] >>> 4) & 1));
                        result[j++] = (byte) (((b[3] & 15) << 4) | ((b[4] >>> 1) & 15));
                        break;
                    case 7:
                        result[j++] = (byte) ((b[0] << 3) | ((b[1] >>> 2) & 7));
                        result[j++] = (byte) (((b[1] & 3) << 6) | (b[2] << 1) | ((b[3] >>> 4) & 1));
                        result[j++] = (byte) (((b[3] & 15) << 4) | ((b[4] >>> 1) & 15));
                        result[j++] = (byte) (((b[4] & 1) << 7) | (b[5] << 2) | ((b[6] >>> 3) & 3));
                        break;
                    default:
                        break;
                }
            } catch (InvalidParameterException e) {
                // A partly filled array is discarded, so any invalid character yields null rather
                // than truncated output.
                result = null;
            }
        }
        return result;
    }

    public static char toBase32Char(byte num) {
        char tmp = 'Z';
        if (num < 10) {
            tmp = (char) ( num + '0');
        } else if (num < 32) {
            tmp = (char) ( num + 'A' - 10);
        }
        return tmp;
    }

    /**
     * Negative values and values of 32 or more give 'Z', which toBase32Byte rejects; encode's
     * arguments are all int, so this is the overload it calls.
     */
    public static char toBase32Char(int num) {
        char tmp = 'Z';
        if (num >= 0) {
            if (num < 10) {
                tmp = (char) ( num + '0');
            } else if (num < 32) {
                tmp = (char) ( num + 'A' - 10);
            }
        }
        return tmp;
    }

    /**
     * Accepts lower-case a-v as well; any other character, 'Z' included, throws, and decode turns
     * that into a null result.
     */
    public static byte toBase32Byte(char ch) throws InvalidParameterException {
        byte tmp;
        if (ch >= '0' && ch <= '9') {
            tmp = (byte) ( ch - '0');
        } else if (ch >= 'A' && ch <= 'V') {
            tmp = (byte) ( ch - 'A' + 10);
        } else if (ch >= 'a' && ch <= 'v') {
            tmp = (byte) ( ch - 'a' + 10);
        } else {
            throw new InvalidParameterException();
        }
        return tmp;

    }
}
