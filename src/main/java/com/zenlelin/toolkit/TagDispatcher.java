/*
 * Forwards FLV tags to a replaceable output handler, with setHandler and dispatch synchronized on
 * the dispatcher. With no handler, or with a metadata tag the handler refuses, dispatch returns
 * false and writes nothing.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;

class TagDispatcher {
    final CaptureThread owner;
    
    protected FrameOutput handler;

    TagDispatcher(CaptureThread aOwner)
    {
        owner = aOwner;
        handler = null;
    }

    public synchronized void setHandler(FrameOutput aOutput)
    {
        handler = aOutput;
    }

    public synchronized boolean dispatch(CVHAMF flvTag)
    {
        if (handler == null) {
            return false;
        }
        // 18: script data (metadata) tag
        if (flvTag.m_bType == 18) {
            if (!handler.acceptsMetadata()) {
                return false;
            }
            // Metadata tags are restamped with the handler's stream id before writing.
            flvTag.m_dwStreamN = handler.getStreamId();
        }
        handler.write(flvTag);
        return true;
    }
}
