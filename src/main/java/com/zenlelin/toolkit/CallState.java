package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFInvoke;

/**
 * Plain holder of per-call fields, with no methods and no locking of its own.
 */
public class CallState
{
	public CVHAMFInvoke invoke = null;
	public CVHAMF requestPacket = null;
	public CVHAMF responsePacket = null;
	public boolean responded = false;
	public long transactionId = 0;
	public boolean closed = false;
	public long baseTimestamp = 0;
	public long lastTimestamp = 0;
}
