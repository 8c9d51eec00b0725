/*
 * Base32 codec whose 32 symbols are 0-9 then A-V, with no padding. encode turns each 5 bytes into
 * 8 five-bit symbols, most significant bits first, with a shorter tail for 1 to 4 leftover bytes.
 * decode reverses this and accepts letters in either case. toBase32Char and toBase32Byte hold the
 * symbol mapping.
 */
package com.brabevia.kmlib.kmcommon.common;

import java.security.InvalidParameterException;

public abstract class KMBase32
{
  public static String encode(byte[] bb) {
    if (bb == null) return null;

    // Eight symbols for each started group of 5 bytes, which is an upper bound since the tail is
    // shorter.
    StringBuilder sb = new StringBuilder(((bb.length + 4) / 5) * 8);
    int last = 0;
    int end  = bb.length;
    while (last + 5 <= end) {
      sb.append(toBase32Char((bb[last] & 0xff) >>> 3));
      sb.append(toBase32Char((((bb[last] & 7)  << 2) | ((bb[last+1] & 0xff) >>> 6))));
      // The mask keeps bits 1 to 5 of the byte, so the sign extension from >>> on a byte has no
      // effect.
      sb.append(toBase32Char((bb[last+1] >>> 1) & 0x1f));
      sb.append(toBase32Char((((bb[last+1] & 1) << 4) | ((bb[last+2] & 0xff) >>> 4))));
      sb.append(toBase32Char((((bb[last+2] & 0xf) << 1) | ((bb[last+3] & 0xff) >>> 7))));
      sb.append(toBase32Char((bb[last+3] >>> 2) & 0x1f));
      sb.append(toBase32Char((((bb[last+3] & 3) << 3) | ((bb[last+4] & 0xff) >>> 5))));
      sb.append(toBase32Char(bb[last+4] & 0x1f));
      last += 5;
    }

    // The tail uses the fewest symbols that hold the remaining bits and zero-fills the last one:
    // 1, 2, 3 and 4 bytes give 2, 4, 5 and 7 symbols. The single byte 0xFF gives values 31 and 28,
    // i.e. "VS".
    switch (end - last) {
      case 1:
        sb.append(toBase32Char((bb[last] & 0xff) >>> 3));
        sb.append(toBase32Char((((bb[last] & 7) << 2))));
        break;
      case 2:
        sb.append(toBase32Char((bb[last] & 0xff) >>> 3));
        sb.append(toBase32Char((((bb[last] & 7) << 2) | ((bb[last+1] & 0xff) >>> 6))));
        sb.append(toBase32Char((bb[last+1] >>> 1) & 0x1f));
        sb.append(toBase32Char((((bb[last+1] & 1) << 4))));
        break;
      case 3:
        sb.append(toBase32Char((bb[last] & 0xff) >>> 3));
        sb.append(toBase32Char((((bb[last] & 7)  << 2) | ((bb[last+1] & 0xff) >>> 6))));
        sb.append(toBase32Char((bb[last+1] >>> 1) & 0x1f));
        sb.append(toBase32Char((((bb[last+1] & 1) << 4) | ((bb[last+2] & 0xff) >>> 4))));
        sb.append(toBase32Char((((bb[last+2] & 0xf) << 1))));
        break;
      case 4:
        sb.append(toBase32Char((bb[last] & 0xff) >>> 3));
        sb.append(toBase32Char((((bb[last] & 7)  << 2) | ((bb[last+1] & 0xff) >>> 6))));
        sb.append(toBase32Char((bb[last+1] >>> 1) & 0x1f));
        sb.append(toBase32Char((((bb[last+1] & 1) << 4) | ((bb[last+2] & 0xff) >>> 4))));
        sb.append(toBase32Char((((bb[last+2] & 0xf) << 1) | ((bb[last+3] & 0xff) >>> 7))));
        sb.append(toBase32Char((bb[last+3] >>> 2) & 0x1f));
        sb.append(toBase32Char((((bb[last+3] & 3) << 3))));
        break;
    }

    return sb.toString();
  }

  public static byte[] decode(String s) {
    if (s == null) return null;

    // Each full group of 8 symbols yields 5 bytes, and remainders 2, 4, 5 and 7 add 1 to 4 bytes.
    // Remainders 1, 3 and 6 can't come from encode, so they return null.
    int length = (s.length() / 8) * 5;
    switch (s.length() % 8) {
      case 0: break;
      case 2: length += 1; break;
      case 4: length += 2; break;
      case 5: length += 3; break;
      case 7: length += 4; break;
      default: return null;
    }

    byte[] result = new byte[length];
    byte base32[] = new byte[8];
    int  at = 0;
    try {
      int i;
      for (i = 0; i + 8 <= s.length(); i += 8) {
        for (int j = 0; j < 8; j++) base32[j] = toBase32Byte(s.charAt(i + j));
        result[at++] = (byte) (((base32[0] << 3) | ((base32[1] >>> 2) & 7)));
        result[at++] = (byte) ((((base32[1] & 3) << 6) | (base32[2] << 1) | ((base32[3] >>> 4) & 1)));
        result[at++] = (byte) ((((base32[3] & 0xf) << 4) | ((base32[4] >>> 1) & 0xf)));
        result[at++] = (byte) (((base32[4] & 1) << 7) | (base32[5] << 2) | ((base32[6] >>> 3) & 3));
        result[at++] = (byte) (((base32[6] & 7) << 5) | base32[7]);
      }
      // Leftover symbols fill base32 from index 0 and go through the full-group formulas only as
      // far as the computed length; the leftover fill bits are dropped. For "VS", (31 << 3) | ((28
      // >>> 2) & 7) is 255, i.e. 0xFF.
      for (int j = 0; i < s.length(); i++, j++) base32[j] = toBase32Byte(s.charAt(i));
      switch (s.length() % 8) {
        case 2: result[at++] = (byte) (((base32[0] << 3) | ((base32[1] >>> 2) & 7))); break;
        case 4: result[at++] = (byte) (((base32[0] << 3) | ((base32[1] >>> 2) & 7)));
                result[at++] = (byte) ((((base32[1] & 3) << 6) | (base32[2] << 1) | ((base32[3] >>> 4) & 1))); break;
        case 5: result[at++] = (byte) (((base32[0] << 3) | ((base32[1] >>> 2) & 7)));
                result[at++] = (byte) ((((base32[1] & 3) << 6) | (base32[2] << 1) | ((base32[3] >>> 4) & 1)));
                result[at++] = (byte) ((((base32[3] & 0xf) << 4) | ((base32[4] >>> 1) & 0xf))); break;
        case 7: result[at++] = (byte) (((base32[0] << 3) | ((base32[1] >>> 2) & 7)));
                result[at++] = (byte) ((((base32[1] & 3) << 6) | (base32[2] << 1) | ((base32[3] >>> 4) & 1)));
                result[at++] = (byte) ((((base32[3] & 0xf) << 4) | ((base32[4] >>> 1) & 0xf)));
                result[at++] = (byte) (((base32[4] & 1) << 7) | (base32[5] << 2) | ((base32[6] >>> 3) & 3)); break;
      }
    } catch(InvalidParameterException ipe) {
      result = null;
    }
    return result;
  }

  public static char toBase32Char(byte v) {
    return (v < 10) ? (char) (v + '0') : (v < 32) ? ((char) (v + 'A' - 10)) : 'Z';
  }

  /**
   * encode only passes values from 0 to 31, since each is masked or shifted into five bits.
   * Out-of-range values, negatives included, give 'Z', which toBase32Byte rejects.
   */
  public static char toBase32Char(int v) {
    return ((v < 0) || (v >= 32)) ? 'Z' : (v < 10) ? (char) (v + '0') : ((char) (v + 'A' - 10));
  }

  /**
   * Inverse of toBase32Char that also accepts lower case, so 'V' and 'v' both give 31.
   */
  public static byte toBase32Byte(char c) throws InvalidParameterException {
    if ((c >= '0') && (c <= '9')) return (byte) (c - '0');
    if ((c >= 'A') && (c <= 'V')) return (byte) (c - 'A' + 10);
    if ((c >= 'a') && (c <= 'v')) return (byte) (c - 'a' + 10);
    throw new InvalidParameterException();
  }
}
