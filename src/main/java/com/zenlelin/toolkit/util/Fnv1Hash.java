/*
 * Computes the 32-bit FNV-1 hash of a byte array, returned as a non-negative long.
 */
package com.zenlelin.toolkit.util;

public class Fnv1Hash
{
  public static long hash( byte[] b )
  {
    int rv = (int) 2166136261L; // FNV1_32_INIT
    for( int i=0; i<b.length; i++ )
    {
      rv *= 16777619; // FNV_32_PRIME
      rv ^= b[i] & 0xff;
    }
    return rv & 0xffffFFFFL;
  }
}
