/*
 * Converts bytes to standard Base64 characters and back using precomputed tables, optionally
 * breaking encoded output into 76-character lines with CRLF. encode sizes its output up front,
 * turns each 3-byte group into four characters, and writes any 1- or 2-byte tail into the last
 * four slots with '=' padding. decode skips characters outside the alphabet, such as line breaks,
 * returns null when the remaining count is not a multiple of four, and derives the output size
 * from the trailing '=' count. Null or empty input yields an empty array in both directions.
 */
package com.zenlelin.toolkit.util;

import java.util.Arrays;

/**
 * BASE64 Encoder/Decoder
 *
 */
public class Base64
{
    private static final char[] ENCODE_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Maps a character code to its 6-bit value, or -1 for characters outside the alphabet; decode
     * indexes it with charAt, so input characters are expected to be below 256.
     */
    private static final int[] DECODE_TABLE = new int[256];

    static
    {
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0; i < ENCODE_TABLE.length; i++)
            DECODE_TABLE[ENCODE_TABLE[i]] = i;
        // '=' decodes as 0, so padding adds no bits and is not counted as a skipped character.
        DECODE_TABLE['='] = 0;
    }

    public static final char[] encode(byte[] raw, boolean addCRLF)
    {
        int rawLength = (raw == null) ? 0 : raw.length;

        if (rawLength == 0)
            return new char[0];
        // Rounds up to whole 3-byte groups: 5 bytes give 4/3+1 = 2 groups, so 8 characters.
        int safeLength = (rawLength - 1) / 3 + 1;
        int encodedLength = safeLength << 2;
        if (addCRLF)
        {
            // One CRLF per full line except after the last: 58 bytes make 80 characters, 79/76 = 1
            // break, 82 in all; 57 bytes make exactly 76 and get none.
            int crlfCount = (encodedLength - 1) / 76;
            encodedLength += crlfCount << 1;
        }
        char[] encodedChars = new char[encodedLength];
        // 3-byte to 4-byte conversion
        int indexDest = 0, indexBytes = 0, nextLinefeed = 19, loopSize = rawLength / 3 * 3;
        int temp;
        while (indexBytes < loopSize)
        {
            temp = (raw[indexBytes++] & 0xff) << 16;
            temp |= (raw[indexBytes++] & 0xff) << 8;
            temp |= raw[indexBytes++] & 0xff;
            encodedChars[indexDest++] = ENCODE_TABLE[(temp >>> 18) & 0x3f];
            encodedChars[indexDest++] = ENCODE_TABLE[(temp >>> 12) & 0x3f];
            encodedChars[indexDest++] = ENCODE_TABLE[(temp >>> 6) & 0x3f];
            encodedChars[indexDest++] = ENCODE_TABLE[temp & 0x3f];
            // nextLinefeed counts down 19 groups (76 characters); the length check stops a break
            // after the final group when output ends exactly on a line boundary.
            if (addCRLF && --nextLinefeed == 0 && indexDest < encodedChars.length - 2)
            {
                encodedChars[indexDest++] = '\r';
                encodedChars[indexDest++] = '\n';
                nextLinefeed = 19;
            }
        }
        loopSize = rawLength - loopSize;
        if (loopSize > 0)
        {
            // Puts the 8 or 16 leftover bits at the top of an 18-bit value so the shifts below
            // pull out 6-bit fields; one byte b gives b>>2, then its low two bits followed by
            // zeros. Writing at the array end lines up with indexDest because no break follows the
            // last full group.
            temp = ((raw[indexBytes] & 0xff) << 10) | ((loopSize == 2) ? ((raw[rawLength - 1] & 0xff) << 2) : 0);
            encodedChars[encodedChars.length - 4] = ENCODE_TABLE[temp >> 12];
            encodedChars[encodedChars.length - 3] = ENCODE_TABLE[(temp >>> 6) & 0x3f];
            encodedChars[encodedChars.length - 2] = (loopSize == 2) ? ENCODE_TABLE[temp & 0x3f] : '=';
            encodedChars[encodedChars.length - 1] = '=';
        }
        return encodedChars;
    }

    public static final String encodeToString(byte[] raw, boolean addCRLF)
    {
        return new String(encode(raw, addCRLF));
    }

    public static final byte[] decode(String encodedString)
    {
        int lengthCheck = 0;
        int encodedLength = (encodedString != null) ? encodedString.length() : 0;
        if (encodedLength == 0)
            return new byte[0];
        for (int i = 0; i < encodedLength; i++)
            if (DECODE_TABLE[encodedString.charAt(i)] < 0)
                lengthCheck++;

        // After skipped characters are removed, the rest must form whole 4-character blocks.
        if (((encodedLength - lengthCheck) % 4) != 0)
            return null;
        
        int blocks = 0;
        // Walks back over characters valued 0 or less ('=', 'A', skipped ones), counting only '='
        // as bytes to drop.
        for (int i = encodedLength; i > 1 && DECODE_TABLE[encodedString.charAt(--i)] <= 0;)
            if (encodedString.charAt(i) == '=')
                blocks++;
        
        // Four valid characters give three bytes: "TWE=" gives 4*6/8 - 1 = 2 bytes.
        int decodedLength = (((encodedLength - lengthCheck) * 6) >> 3) - blocks;
        byte[] raw = new byte[decodedLength];
        // 4-char block to 3-byte conversion
        int indexBytes = 0, indexArr = 0, blockCount;
        while (indexArr < decodedLength)
        {
            blockCount = 0;
            for (int n = 0; n < 4; n++)
            {
                // A skipped character repeats slot n, so each block collects four valid values
                // into 24 bits.
                int chValue = DECODE_TABLE[encodedString.charAt(indexBytes++)];
                if (chValue >= 0)
                    blockCount |= chValue << (18 - n * 6);
                else
                    n--;
            }
            // The nested checks stop at decodedLength so the padded bytes of the final block are
            // not written.
            raw[indexArr++] = (byte) (blockCount >> 16);
            if (indexArr < decodedLength)
            {
                raw[indexArr++] = (byte) (blockCount >> 8);
                if (indexArr < decodedLength)
                    raw[indexArr++] = (byte) blockCount;
            }
        }
        return raw;
    }
}
