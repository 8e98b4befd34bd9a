/*
 * Empty ICodecVideoAVCImpl implementation whose constructor is reachable only within this package
 * and its subclasses.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.codec.CCodecVideoAVCCore;

public class AvcEncoder implements CCodecVideoAVCCore.ICodecVideoAVCImpl {
	
	protected AvcEncoder() {
	}
	
}
