/*
 * Converts a packed ARGB pixel to packed YUV using per-channel lookup tables built once when the
 * class loads. Each table entry holds one coefficient times a channel value, truncated to short,
 * so a conversion is three table sums with no floating point. The luma and chroma offsets are
 * folded into the red-channel entries, so each offset is added exactly once. Tables for the
 * reverse direction are built the same way, with the offsets subtracted from the index.
 */
package com.zenlelin.toolkit.util;

public class YuvConverter {

  private static short[] yFromRed = new short[256];
  private static short[] yFromGreen = new short[256];
  private static short[] yFromBlue = new short[256];
  private static short[] uFromRed = new short[256];
  private static short[] uFromGreen = new short[256];
  private static short[] uFromBlue = new short[256];
  private static short[] vFromRed = new short[256];
  private static short[] vFromGreen = new short[256];
  private static short[] vFromBlue = new short[256];
  private static short[] redFromY = new short[256];
  private static short[] redFromU = new short[256];
  private static short[] redFromV = new short[256];
  private static short[] greenFromY = new short[256];
  private static short[] greenFromU = new short[256];
  private static short[] greenFromV = new short[256];
  private static short[] blueFromY = new short[256];
  private static short[] blueFromU = new short[256];
  private static short[] blueFromV = new short[256];

  private static float yRedCoeff = 0.257f;
  private static float yGreenCoeff = 0.504f;
  private static float yBlueCoeff = 0.098f;
  private static float uRedCoeff = -0.148f;
  private static float uGreenCoeff = -0.291f;
  private static float uBlueCoeff = 0.439f;
  private static float vRedCoeff = 0.439f;
  private static float vGreenCoeff = -0.368f;
  private static float vBlueCoeff = -0.071f;

  private static float redYCoeff = 1.164f;
  private static float redUCoeff = 0.0f;
  private static float redVCoeff = 1.596f;
  private static float greenYCoeff = 1.164f;
  private static float greenUCoeff = -0.391f;
  private static float greenVCoeff = -0.813f;
  private static float blueYCoeff = 1.164f;
  private static float blueUCoeff = 2.018f;
  private static float blueVCoeff = 0.0f;

  static {
    for (int i = 0; i < 256; i++) {
      // The cast truncates toward zero, so yFromRed[255] becomes (short)65.535 + 16 = 81.
      yFromRed[i] = (short) (yRedCoeff * i);
      yFromRed[i] += 16; // Y offset
      yFromGreen[i] = (short) (yGreenCoeff * i);
      yFromBlue[i] = (short) (yBlueCoeff * i);
      uFromRed[i] = (short) (uRedCoeff * i);
      uFromRed[i] += 128; // chroma offset
      uFromGreen[i] = (short) (uGreenCoeff * i);
      uFromBlue[i] = (short) (uBlueCoeff * i);
      vFromGreen[i] = (short) (vGreenCoeff * i);
      vFromRed[i] = (short) (vRedCoeff * i);
      vFromRed[i] += 128; // chroma offset
      vFromBlue[i] = (short) (vBlueCoeff * i);

      // Indexes are shifted by the offsets first. For example, redFromV[255] = (short)(1.596 *
      // 127) = 202 and greenFromU[0] = (short)(-0.391 * -128) = 50.
      redFromY[i] = (short) (redYCoeff * (i - 16));
      redFromU[i] = (short) (redUCoeff * (i - 128));
      redFromV[i] = (short) (redVCoeff * (i - 128));
      greenFromY[i] = (short) (greenYCoeff * (i - 16));
      greenFromU[i] = (short) (greenUCoeff * (i - 128));
      greenFromV[i] = (short) (greenVCoeff * (i - 128));
      blueFromY[i] = (short) (blueYCoeff * (i - 16));
      blueFromU[i] = (short) (blueUCoeff * (i - 128));
      blueFromV[i] = (short) (blueVCoeff * (i - 128));
    }
  }

  public static int rgbToYuv(int i) {
    // 0xAARRGGBB, alpha is kept
    int r = (i >> 16) & 0xFF;
    int g = (i >> 8) & 0xFF;
    int b = i & 0xFF;

    // Each sum stays within 17..239 for any input, with Y topping out at 81 + 128 + 24 = 233 for
    // white, so no field spills into the next.
    int y = yFromBlue[b] + yFromGreen[g] + yFromRed[r];
    int u = uFromBlue[b] + uFromGreen[g] + uFromRed[r];
    int v = vFromBlue[b] + vFromGreen[g] + vFromRed[r];

    // White 0xFFFFFFFF gives Y 233, U 128 and V 128 and returns 0xFF8080E9. Y sits in the low
    // byte, then U, then V, under the kept alpha.
    return (i & 0xFF000000) | y | (u << 8) | (v << 16);
  }

}
