package com.zenlelin.rtmp.codec;

import com.zenlelin.rtmp.encoder.Encoder;

/**
 * Stand-in for the "w7aac" encoder, AAC through the encoder that Windows 7 and later ship, which no other system
 * has. It encodes nothing: init keeps the base encoder's refusal (ERROR_BAD_CHANNEL), so a capture that asks for
 * w7aac ends there; "aac" (CCodecAudioAAC) encodes on every system.
 */
public class CCodecAudioAACW7 extends Encoder {

	@Override
	public int getCodecId() {
		return 10;
	}
}
