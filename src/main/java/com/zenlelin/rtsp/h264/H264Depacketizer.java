/*
 * Turns H.264 RTP payloads into FLV-style AVC video tags wrapped in CVHAMF packets. onPacket
 * unpacks single NAL units, STAP-A aggregates and FU-A fragments, and appendNalUnit groups the NAL
 * units into length-prefixed access units. addSample then reorders presentation times to give each
 * unit a decode time and composition offset before queuing it for pollPacket. setTrack separately
 * builds the decoder config sample from sprop-parameter-sets.
 */
package com.zenlelin.rtsp.h264;

import com.zenlelin.codec.TimestampComparator;
import com.zenlelin.media.MetadataChannel;
import com.zenlelin.media.RtpPacket;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;
import com.zenlelin.toolkit.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class H264Depacketizer implements MetadataChannel {
	
	protected TrackInfo track=null;
	protected byte[] decoderConfig=null;
	protected CVHAMF configSample=null;

	protected ArrayList samples=new ArrayList();
	/**
	 * Null until ten samples have arrived; after that, each new pts goes in and one dts comes out,
	 * so its size stays fixed.
	 */
	protected ArrayList timestamps=null;
	protected ByteArrayOutputStream fragment=null;
	protected long fragmentTimestamp=0;

	protected boolean seenSlice=false;
	protected boolean hasIdr=false;
	protected ByteArrayOutputStream accessUnit=null;
	/**
	 * Bytes 0 and 2 to 4 are overwritten only in each packet's own copy of the stream, never in
	 * this array.
	 */
	protected byte[] videoTagHeader=new byte[]{0x17,0x01,0x00,0x00,0x00};
	protected long accessUnitTimestamp;
	
	protected boolean keyFrame=false;
	protected int sampleCount=0;
	protected boolean started=false;
	protected long baseTimestamp=0;
	protected long timeOffset=0;
	
	public H264Depacketizer() {
	}

	public CVHAMF getConfigPacket() {
		return configSample;
	}

	/**
	 * Returns null until the first ten samples are timed, and skips packets with a negative
	 * timestamp.
	 */
	public CVHAMF pollPacket() {
		if(timestamps==null)
			return null;
		CVHAMF ret;
		while(samples.size()>0) {
			ret=(CVHAMF)samples.remove(0);
			if(ret.m_dwTimestamp<0) {
				continue;
			}

			return ret;
		}
		return null;
	}

	public void setTrack(TrackInfo track) {
		this.track=track;
		decoderConfig=null;
		configSample=null;
		
		if(track==null)
			return;

		if(track.formatParams!=null) {
			for(int p=0;p<track.formatParams.length;p++) {
				if(track.formatParams[p].startsWith("sprop-parameter-sets=")) {
					ByteArrayOutputStream out=new ByteArrayOutputStream();
					byte[] sps=null,pps=null,b;
					// Skips the 21-character prefix; each Base64 entry is kept as SPS or PPS by
					// NAL type 7 or 8, with a later entry replacing an earlier one.
					String[] spspps=track.formatParams[p].substring(21).split(",");
					
					for(int i=0;i<spspps.length;i++) {
						b=Base64.decode(spspps[i]);
						if(b!=null&&b.length>0) {
							byte type=(byte)(b[0]&0x1f);
							switch(type) {
							case 7:
								sps=b;
								break;
							case 8:
								pps=b;
								break;
							}
						}
					}
					if(sps==null)
						System.out.println("no sps");
					if(pps==null)
						System.out.println("no pps");
					if(sps==null||pps==null)
						continue;
					
					// decoder config record atom
					try {
						// Writes an AVC decoder configuration record: version 1, then profile,
						// compatibility and level from SPS bytes 1 to 3, 0xff for 4-byte NAL
						// lengths and 0xe1 for one SPS, then one PPS, each with a 16-bit length.
						out.write(1);
						out.write((int)sps[1]);
						out.write((int)sps[2]);
						out.write((int)sps[3]);
						out.write(0xff);
						out.write(0xe1);
						out.write((byte)((sps.length>>8)&0xff));
						out.write((byte)(sps.length&0xff));
						out.write(sps);

						out.write(1);
						out.write((byte)((pps.length>>8)&0xff));
						out.write((byte)(pps.length&0xff));
						out.write(pps);
					} catch(IOException e) {
						e.printStackTrace();
					}
					decoderConfig=out.toByteArray();
				}
			}
		}

		if(decoderConfig!=null) {
			try {
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				// avc header
				out.write(new byte[]{0x17,0x00,0x00,0x00,0x00});
				// write decoder config record
				out.write(decoderConfig);
				// Header byte 1 is 0 in this tag, marking the sequence header, against 1 in
				// videoTagHeader for NAL-unit tags.
				configSample=new CVHAMF(0,0,(short)9,0);
				configSample.m_data=ByteBuffer.wrap(out.toByteArray());
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onPacket(RtpPacket rtpMsg,long baseTimestamp) {
		try {
			// The first packet fixes the RTP base and the caller's offset; later times are (rtp -
			// base)/90 + offset ms, so 180000 ticks on with an offset of 500 give 2500.
			if(!started) {
				started=true;
				this.baseTimestamp=rtpMsg.timestamp;
				this.timeOffset=baseTimestamp;
			}
			
			// recalculate timestamp into milliseconds
			long timestamp=(rtpMsg.timestamp-this.baseTimestamp)/90+this.timeOffset;
			
			if(rtpMsg.payload==null||rtpMsg.payload.length<1)
				return;
			
			byte indicator=rtpMsg.payload[0];
			int type=indicator&0x1f;
			
			if(type>=1&&type<=23)
				type=1;
			
			// Any non-FU packet ends a fragment that is still open, even one that never got its
			// end bit.
			if(type!=28&&fragment!=null) {
				// the fragmented nal is over
				appendNalUnit(fragment.toByteArray(),fragmentTimestamp);
				fragment=null;
			}

			switch(type) {
			case 1: // one nal unit
				appendNalUnit(rtpMsg.payload,timestamp);
				break;
			case 24: { // stap-a
				ByteBuffer buf=ByteBuffer.wrap(rtpMsg.payload);
				buf.get(); // skip header byte
				while(true) {
					// Each aggregated unit needs a 2-byte length plus data; a length past the end
					// stops the packet, and a zero length is skipped.
					if(buf.remaining()<=2)
						break;
					
					int len=((buf.get()&0xff)<<8)|(buf.get()&0xff);
					
					if(len>buf.remaining()) {
						System.out.println("wrong subnal size");
						break;
					}
					
					if(len==0)
						continue;
					
					byte[] nalUnit=new byte[len];
					buf.get(nalUnit);
					appendNalUnit(nalUnit,timestamp);
				}
				} break;
			case 28: // fragment
				if(rtpMsg.payload.length<2)
					break;
				byte header=rtpMsg.payload[1];
				// header is a signed byte, so a set start bit yields -1; only zero versus nonzero
				// matters.
				int start=header>>7;
				int end=(header&0x40)>>6;
				// Joins the indicator's top three bits with the FU type, so indicator 0x7C and FU
				// header 0x85 give 0x65.
				byte nalHeader=(byte)((indicator&0xe0)|(header&0x1f));
				
				if(start!=0&&fragment!=null) {
					// missing an end packet? anyway, it's over.
					appendNalUnit(fragment.toByteArray(),fragmentTimestamp);
					fragment=null;
				}
				
				if(start!=0||fragment==null) {
					// new fragment; packets are assumed to arrive in order
					fragmentTimestamp=timestamp;
					fragment=new ByteArrayOutputStream();
					fragment.write((int)nalHeader);
				}
				fragment.write(rtpMsg.payload,2,rtpMsg.payload.length-2);
				
				if(end!=0) {
					appendNalUnit(fragment.toByteArray(),fragmentTimestamp);
					fragment=null;
				}
				break;
			default:
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A unit closes only when a NAL unit of the next one arrives, so the last unit stays buffered;
	 * the closing NAL starts the new unit and gives it its timestamp.
	 */
	protected void appendNalUnit(byte[] nalUnit,long timestamp) throws IOException {
		boolean finishedAccessUnit=false;
		if(nalUnit==null||nalUnit.length<1)
			return;
		int type=nalUnit[0]&0x1f;
		
		if(accessUnit==null)
		{
			accessUnitTimestamp=timestamp;
			seenSlice=false;
			hasIdr=false;
			accessUnit=new ByteArrayOutputStream();
			accessUnit.write(videoTagHeader);
		}

		switch(type) {
		case 1: // slice
		case 2: // slice a
		case 5: // idr
			if(type==5)
				hasIdr=true;
			if(seenSlice) {
				// first_mb_in_slice is Exp-Golomb coded, so a leading 1 bit means the value is 0.
				if(nalUnit.length>1&&(nalUnit[1]&0x80)!=0) {
					// first_mb_in_slice == 0 => new access unit
					finishedAccessUnit=true;
				}
			} else {
				seenSlice=true;
			}
			break;
		case 6: // sei
		case 7: // sps
		case 8: // pps
		case 9: // aud
			if(seenSlice) {
				// these after a slice start a new access unit
				finishedAccessUnit=true;
			}
			break;
		default:
		}
		
		if(finishedAccessUnit) {
			// queue the finished access unit as a sample
			CVHAMF packet=new CVHAMF(0,accessUnitTimestamp,(short)9,0);
			packet.m_data=ByteBuffer.wrap(accessUnit.toByteArray());

			// 0x27 replaces the first header byte when the unit held no IDR slice.
			if(!hasIdr)
				packet.m_data.put(0,(byte)0x27);
			
			if(hasIdr)
				keyFrame=true;
			
			addSample(packet);

			accessUnitTimestamp=timestamp;
			seenSlice=false;
			hasIdr=false;
			accessUnit=new ByteArrayOutputStream();
			accessUnit.write(videoTagHeader);
			
			sampleCount++;
		}
		
		// Now append this nal unit
		accessUnit.write((nalUnit.length>>24)&0xff);
		accessUnit.write((nalUnit.length>>16)&0xff);
		accessUnit.write((nalUnit.length>>8)&0xff);
		accessUnit.write(nalUnit.length&0xff);
		accessUnit.write(nalUnit);
	}

	public void addSample(CVHAMF packet) {
		if(timestamps==null) {
			// Before timing starts, a negative timestamp discards everything collected so far.
			if(packet.m_dwTimestamp<0) {
				samples.clear(); // discard
				return;
			}
			
			samples.add(packet);
			
			// need at least 10 samples to distribute pts and dts
			if(samples.size()<10)
				return;

			// initialize and sort timestamps
			timestamps=new ArrayList();
			for(int i=0;i<samples.size();i++)
				timestamps.add(new Long(((CVHAMF)samples.get(i)).m_dwTimestamp));
			Collections.sort(timestamps,new TimestampComparator());
			
			// cut off the first frames that don't have a dts
			boolean repeat=true;
			// Drops samples from the front until each one's pts is at least the sorted timestamp
			// at its index; the list keeps all ten values, so the spare ones stay behind as a
			// reorder window.
			while(repeat) {
				repeat=false;
				for(int i=0;i<samples.size();i++) {
					if(((CVHAMF)samples.get(i)).m_dwTimestamp<((Long)timestamps.get(i)).longValue()) {
						repeat=true;
						break;
					}
				}
				if(repeat)
					// have to cut at least one sample
					samples.remove(0);
			}
			
			// calculate pts/dts
			for(int i=0;i<samples.size();i++) {
				CVHAMF vp=(CVHAMF)samples.get(i);
				long dts=((Long)timestamps.remove(0)).longValue();
				long cto=vp.m_dwTimestamp-dts;

				// update packet
				vp.m_dwTimestamp=dts;

				// The value pts - dts goes big-endian into tag bytes 2 to 4, so pts 160 and dts 80
				// give 0x00 0x00 0x50.
				vp.m_data.put(2,(byte)((cto>>16)&0xff));
				vp.m_data.put(3,(byte)((cto>>8)&0xff));
				vp.m_data.put(4,(byte)(cto&0xff));
			}
		} else {
			// add dts
			timestamps.add(new Long(packet.m_dwTimestamp));
			Collections.sort(timestamps,new TimestampComparator());
			
			// calculate pts/dts
			{
				long dts=((Long)timestamps.remove(0)).longValue();
				long cto=packet.m_dwTimestamp-dts;
				if(cto<0)
					System.out.println("pts: "+packet.m_dwTimestamp+", dts: "+dts);
	
				// update packet
				packet.m_dwTimestamp=dts;
	
				packet.m_data.put(2,(byte)((cto>>16)&0xff));
				packet.m_data.put(3,(byte)((cto>>8)&0xff));
				packet.m_data.put(4,(byte)(cto&0xff));
				samples.add(packet);
			}
		}
	}
	
	public void setMetadata(CVHAMFData metadata) {
		// Without a track nothing is added; width and height are 0 unless frameSize was set.
		if(track==null)
			return;
		
		metadata.m_array.add(new CVHAMFData("VHVideoCustom","videodevice"));
		metadata.m_array.add(new CVHAMFData(track.frameSize.width,"width"));
		metadata.m_array.add(new CVHAMFData(track.frameSize.height,"height"));
		metadata.m_array.add(new CVHAMFData(7.0,"videocodecid"));
	}

}
