package com.zenlelin.rtmp.codec;

/**
 * Base of 001's H.264 encoder, which stays out of the build (004's rtmp.encoder.H264Encoder is the copy built).
 * What a built file uses of it is the interface of its implementation, which rtmp.encoder.AvcEncoder implements.
 */
public class CCodecVideoAVCCore {

	public interface ICodecVideoAVCImpl {
	}
}
