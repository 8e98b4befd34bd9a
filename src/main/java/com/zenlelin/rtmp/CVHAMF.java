/*
 * Holds one message of a stream: sequence number, timestamp, type, stream number, a payload buffer
 * and a handled flag, plus m_dwLast* values kept for stream and header calculations.
 */
package com.zenlelin.rtmp;

import java.nio.ByteBuffer;

public class CVHAMF {
	public int m_lNo;
	public long m_dwTimestamp;
	public ByteBuffer m_data;
	public short m_bType;
	public long m_dwStreamN;
	public boolean m_bHandled = false;
	
	// for not end streams calc and headers

	public long m_dwLastSize=0;
	public long m_dwLastStamp=0;
	public long m_dwLastStampDelta=0;
	public short m_dwLastType=0;
	public long m_dwLastStream=0;


	
	public CVHAMF() {
		Clear();
	}
	
	public CVHAMF(CVHAMF chunk) {
		if (chunk==null) {
			Clear();
			return;
		}
		m_lNo = chunk.m_lNo;
		m_dwTimestamp = chunk.m_dwTimestamp;
		m_bType = chunk.m_bType;
		m_dwStreamN = chunk.m_dwStreamN;
		m_dwLastSize = chunk.m_dwLastSize;
		m_dwLastStamp = chunk.m_dwLastStamp;
		m_dwLastStampDelta = chunk.m_dwLastStampDelta;
		m_dwLastType = chunk.m_dwLastType;
		m_dwLastStream = chunk.m_dwLastStream;
		if (chunk.m_data!=null) {
			// The copy gets its own buffer with the same capacity and limit, rewound to position
			// 0, so writes to one payload do not reach the other.
			m_data = ByteBuffer.allocate(chunk.m_data.capacity());
			m_data.put(chunk.m_data.array());
			m_data.limit(chunk.m_data.limit());
			m_data.position(0);
		}
	}

	public CVHAMF(int lNo_, long dwTimestamp_, short bType_, long dwStreamN_) {
		Clear();
		m_lNo = lNo_;
		m_bType = bType_;
		m_dwTimestamp = dwTimestamp_;
		m_dwStreamN = dwStreamN_;
	}

	/**
	 * Resets the identity fields and drops the payload, but leaves the m_dwLast* values and
	 * m_bHandled as they were.
	 */
	public void Clear() {
		m_lNo = -1;
		m_dwTimestamp = 0;
		m_data = null;
		m_bType = 0;
		m_dwStreamN = 0;
	}
}
