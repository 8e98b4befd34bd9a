/*
 * Loads the libx264 native library when the class first initializes, keeps the result in
 * loadStatus, and builds each instance as a codec core around a new AvcEncoder.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.rtmp.codec.CCodecVideoAVCCore;

public class H264Encoder extends CCodecVideoAVCCore {

    public static LibLoadStatus loadStatus = LibLoadStatus.Undefined;
    
    static {
        String libFile = NativeLibLoader.platformLibraryName("libx264");
        loadStatus = NativeLibLoader.loadLibrary(new LoadRequest(libFile, "libx264"));
        // A failed load only prints a notice; the class still initializes.
        if (loadStatus == LibLoadStatus.Error) {
            System.out.println("H264 encoding not available, please contact author to compile version for your platform");
        }
    }

    public H264Encoder() {
        super(new AvcEncoder());
    }
}
