/*
 * Converts between bytes and Base64 text using the standard alphabet and '=' padding, and can
 * break encoded output into 76-character lines separated by CRLF. encode sizes its output in one
 * pass, fills whole 3-byte groups, then writes the padded tail at the end of the array. decode
 * first counts valid characters to size its result. It then skips every character the table maps
 * to -1, such as CR and LF, so wrapped output decodes too.
 */
package com.zenlelin.toolkit.util;

import java.util.Arrays;

public class Base64 {
  private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" .toCharArray();

  /**
   * Maps each char code below 256 to its 6-bit value. '=' maps to 0 so padding adds zero bits;
   * every other code stays -1.
   */
  private static final int[] DECODE_TABLE = new int[256];
  static {
    Arrays.fill(DECODE_TABLE, -1);
    for (int i = 0, iS = ALPHABET.length; i < iS; i++)
      DECODE_TABLE[ALPHABET[i]] = i;
    DECODE_TABLE['='] = 0;
  }

  public static final char[] encode(byte[] data, boolean wrap) {
    int len = data != null? data.length : 0;
    if (len == 0) return new char[0];

    // For 4 input bytes, n3BLen is 3, n4BLen is 8 output chars and lastLen is 1 leftover byte.
    // cpLen reserves 2 chars for each 76-char boundary inside the output, so 152 chars give 2 and
    // 76 give 0.
    int n3B = len / 3, n3BLen = 3 * n3B, n4BLen = ((len - 1) / 3 + 1) << 2, cpLen = (n4BLen - 1) / 76 << 1, lastLen = len - n3BLen;
    char[] out = new char[n4BLen + (wrap? cpLen : 0)];

    for (int s = 0, d = 0, cc = 0; s < n3BLen;) {
      int b0 = (data[s++] & 0xFF) << 16 | (data[s++] & 0xFF) << 8 | (data[s++] & 0xFF);
      out[d++] = ALPHABET[b0 >>> 18 & 0x3F];
      out[d++] = ALPHABET[b0 >>> 12 & 0x3F];
      out[d++] = ALPHABET[b0 >>> 6 & 0x3F];
      out[d++] = ALPHABET[b0 & 0x3F];
      // 19 groups of 4 chars make a 76-char line. The d bound keeps a CRLF from being written
      // after the last line.
      if (wrap && ++cc == 19 && d < out.length - 2) {
        out[d++] = '\r';
        out[d++] = '\n';
        cc = 0;
      }
    }
    if (lastLen > 0) {
      // One leftover byte 'M' (77) gives b0 = 77<<10 = 78848, which yields indexes 19 and 16, so
      // the tail is "TQ==".
      int b0 = (data[n3BLen] & 0xFF) << 10 | (lastLen == 2? (data[len - 1] & 0xFF) << 2 : 0);
      out[out.length - 4] = ALPHABET[b0 >> 12];
      out[out.length - 3] = ALPHABET[b0 >>> 6 & 0x3F];
      out[out.length - 2] = lastLen == 2? ALPHABET[b0 & 0x3F] : '=';
      out[out.length - 1] = '=';
    }
    return out;
  }

  public static final String encodeToString(byte[] data, boolean wrap) {
    return new String(encode(data, wrap));
  }

  public static final byte[] decode(String data) {
    int len = data != null? data.length() : 0;
    if (len == 0) return new byte[0];

    int cc = 0;
    for (int s = 0; s < len; s++)
      if (DECODE_TABLE[data.charAt(s)] < 0)
        cc++;
    if ((len - cc) % 4 != 0)
      return null;

    int eqCount = 0;
    // Walks back over trailing chars whose table value is 0 or -1, counting the '=' signs to drop
    // from the length.
    for (int s = len; --s > 0 && DECODE_TABLE[data.charAt(s)] <= 0;)
      if (data.charAt(s) == '=') eqCount++;

    // "TQ==" has 4 valid chars: 4*6>>3 = 3, minus 2 padding signs, gives 1 byte.
    int resultLen = ((len - cc) * 6 >> 3) - eqCount;
    byte[] result = new byte[resultLen];

    for (int s = 0, d = 0; d < resultLen;) {
      int ac = 0, i = 0;
      for (int cp = 0; cp < 4; cp++) {
        int ch = DECODE_TABLE[data.charAt(s++)];
        // An invalid char undoes the cp step, so each group gathers exactly four valid values into
        // the top 24 bits of ac.
        if (ch >= 0) ac |= ch << (18 - i++ * 6);
        else cp--;

      }

      result[d++] = (byte) (ac >> 16);
      if (d < resultLen) {
        result[d++] = (byte) (ac >> 8);
        if (d < resultLen)
          result[d++] = (byte) ac;
      }
    }
    return result;
  }
}
