/*
 * Converts 8-bit RGB to Y, U and V and back through lookup tables built once in the static block,
 * each holding one coefficient times every input 0–255, truncated to a short. A conversion is
 * three table reads and additions; the forward direction adds 16 to Y and 128 to U and V, and the
 * reverse subtracts them inside its tables and clamps each channel to 0–255. Packed forms keep the
 * int's top byte and place Y in bits 0–7, U in 8–15 and V in 16–23. Channel arguments index the
 * tables directly, so they must lie in 0–255.
 */
package com.zenlelin.toolkit.util;

public class CImageYUV
{
	private static short[] Y_R_LUT = new short[256];
	private static short[] Y_G_LUT = new short[256];
	private static short[] Y_B_LUT = new short[256];
	
	private static short[] U_R_LUT = new short[256];
	private static short[] U_G_LUT = new short[256];
	private static short[] U_B_LUT = new short[256];
	
	private static short[] V_R_LUT = new short[256];
	private static short[] V_G_LUT = new short[256];
	private static short[] V_B_LUT = new short[256];
	
	private static short[] R_Y_LUT = new short[256];
	private static short[] R_U_LUT = new short[256];	
	private static short[] R_V_LUT = new short[256];	
	
	private static short[] G_Y_LUT = new short[256];
	private static short[] G_U_LUT = new short[256];
	private static short[] G_V_LUT = new short[256];
	
	private static short[] B_Y_LUT = new short[256];
	private static short[] B_U_LUT = new short[256];
	private static short[] B_V_LUT = new short[256];
	
	/**
	 * Read only by the static block; assigning new values later leaves the tables unchanged.
	 */
	private static float Y_R_COEF = 0.257f;
	private static float Y_G_COEF = 0.504f;
	private static float Y_B_COEF = 0.098f;

	private static float U_R_COEF = -0.148f;
	private static float U_G_COEF = -0.291f;
	private static float U_B_COEF = 0.439f;

	private static float V_R_COEF = 0.439f;
	private static float V_G_COEF = -0.368f;
	private static float V_B_COEF = -0.071f;

	private static float R_Y_COEF = 1.164f;
	private static float R_U_COEF = 0.0f;
	private static float R_V_COEF = 1.596f;

	private static float G_Y_COEF = 1.164f;
	private static float G_U_COEF = -0.391f;
	private static float G_V_COEF = -0.813f;

	private static float B_Y_COEF = 1.164f;
	private static float B_U_COEF = 2.018f;
	private static float B_V_COEF = 0.0f;
	
	static
    {
        for(int i = 0; i < 256; ++i)
        {
        	// Each offset is folded into one table per output so the sum adds it once: white gives
        	// Y = (65+16) + 128 + 24 = 233, each float product truncated toward zero.
        	Y_R_LUT[i] =  (short)(Y_R_COEF * i);
        	Y_R_LUT[i] += 16;
        	
        	Y_G_LUT[i] =  (short)(Y_G_COEF * i);
        	Y_B_LUT[i] =  (short)(Y_B_COEF * i);
        	U_R_LUT[i] =  (short)(U_R_COEF * i);
        	U_R_LUT[i] += 128;
        	
        	U_G_LUT[i] =  (short)(U_G_COEF * i);
        	U_B_LUT[i] =  (short)(U_B_COEF * i);
        	V_R_LUT[i] =  (short)(V_R_COEF * i);
        	V_R_LUT[i] += 128;
        	
        	V_G_LUT[i] =  (short)(V_G_COEF * i);
        	V_B_LUT[i] =  (short)(V_B_COEF * i);
            
    		// Inverse tables take the stored byte and subtract its 16 or 128 offset before
    		// scaling.
    		R_Y_LUT[i] = (short)(R_Y_COEF * (i - 16));
    		R_U_LUT[i] = (short)(R_U_COEF * (i - 128));
    		R_V_LUT[i] = (short)(R_V_COEF * (i - 128));

    		G_Y_LUT[i] = (short)(G_Y_COEF * (i - 16));
    		G_U_LUT[i] = (short)(G_U_COEF * (i - 128));
    		G_V_LUT[i] = (short)(G_V_COEF * (i - 128));

    		B_Y_LUT[i] = (short)(B_Y_COEF * (i - 16));
    		B_U_LUT[i] = (short)(B_U_COEF * (i - 128));
    		B_V_LUT[i] = (short)(B_V_COEF * (i - 128));
        }
    }
	 
	public static int RGB_TO_Y(int R, int G, int B)
	{
		return (Y_R_LUT[R]) + (Y_G_LUT[G]) + (Y_B_LUT[B]);
	}
	
	public static int RGB_TO_U(int R, int G, int B)
	{
		return (U_R_LUT[R]) + (U_G_LUT[G]) + (U_B_LUT[B]);
	}
	
	public static int RGB_TO_V(int R, int G, int B)
	{
		return (V_R_LUT[R]) + (V_G_LUT[G]) + (V_B_LUT[B]);
	}
	
	public static int RGB_TO_YUV(int RGB)
	{
		int R = ((RGB) >> 16) & 0x000000FF;
		int G = ((RGB >> 8)) & 0x000000FF;
		int B = ((RGB)) & 0x000000FF;
		
		// For inputs 0–255, each of Y, U and V stays within 16..239, so OR-ing the shifted sums
		// never mixes fields.
		return (RGB & 0xFF000000) | (Y_R_LUT[R]) + (Y_G_LUT[G]) + (Y_B_LUT[B]) | ((U_R_LUT[R]) + (U_G_LUT[G]) + (U_B_LUT[B])) << 8 | ((V_R_LUT[R]) + (V_G_LUT[G]) + (V_B_LUT[B])) << 16;
	}

	private static int CLIP(int color)
	{
	  return (color < 0) ? 0 : ((color > 0xff) ? 0xff : color);
	}
	
	public static int YUV_TO_R(int Y, int U, int V)
	{
		// R_U_COEF is 0, so U adds nothing to red and is not looked up.
		return CLIP((R_Y_LUT[Y]) + (R_V_LUT[V]));
	}
	
	public static int YUV_TO_G(int Y, int U, int V)
	{
		return CLIP((G_Y_LUT[Y]) + (G_U_LUT[U]) + (G_V_LUT[V]));
	}
	
	public static int YUV_TO_B(int Y, int U, int V)
	{
		return CLIP((B_Y_LUT[Y]) + (B_U_LUT[U]) + (B_V_LUT[V]));
	}
	
	public static int YUV_TO_RGB(int YUV)
	{
		int Y = ((YUV)) & 0x000000FF;
		int U = ((YUV >> 8)) & 0x000000FF;
		int V = ((YUV >> 16)) & 0x000000FF;

		int lR = (R_Y_LUT[Y]) + (R_V_LUT[V]);
		int lG = (G_Y_LUT[Y]) + (G_U_LUT[U]) + (G_V_LUT[V]);
		int lB = (B_Y_LUT[Y]) + (B_U_LUT[U]) + (B_V_LUT[V]);
		
		// Same clamp as CLIP: Y=255, V=255 gives red 278 + 202 = 480, clamped to 255.
		lR = (lR < 0) ? 0 : ((lR > 255) ? 255 : lR);
		lG = (lG < 0) ? 0 : ((lG > 255) ? 255 : lG);
		lB = (lB < 0) ? 0 : ((lB > 255) ? 255 : lB);
	    
	    // Keeps the input's top byte and repacks red, green and blue as 0xRRGGBB beneath it.
	    int RGB = (YUV & 0xFF000000) | (lR << 16) | (lG << 8) | lB;
	    
	    return RGB;
	}
};
