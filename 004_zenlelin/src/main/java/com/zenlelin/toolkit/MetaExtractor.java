/*
 * Walks an indexed FLV file one packet at a time and collects chosen named values from data
 * messages (type 18) into a text label. It writes a PNG frame, using ExtractFrame from the parent
 * class, once the timestamp moves past the point where the label was gathered. writeMetaFrames
 * drives the walk and calls collectMetaValues, which flattens AMF values into a comma list and
 * searches nested objects. main checks the arguments, opens the reader and prints the outcome.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.CVHFLVIdxReader;
import com.zenlelin.rtmp.CVHFLVIdxReader.Index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Extracts frames labelled with selected metadata values
 *
 */
public class MetaExtractor extends FrameExtractor {
	
	/**
	 * Appends each entry of obj whose name equals an entry of t as name-value, comma separated, to
	 * pre. Strings, numbers and booleans give their text; any other type gives an empty value. For
	 * example, with pre "" and a number entry speed of 3, the result is "speed-3.0". A name that
	 * appears twice in t is appended twice.
	 */
	public String collectMetaValues(String pre, ArrayList obj, String t[]) {
		
		String ret = pre;
		for (int i = 0; i < obj.size(); i++) {
			boolean searchNested = false;
			for (int j = 0; j < t.length; j++) {
				if (((CVHAMFData) obj.get(i)).m_csName.compareTo(t[j]) == 0) {
					if (ret.length() > 0) {
						ret += ",";
					}
					
					String strV = "";
					if (((CVHAMFData) obj.get(i)).m_eType == CVHAMFData.VHAMFDataValueType.ValString) {
						strV = ((CVHAMFData) obj.get(i)).m_csVal;
					} else if (((CVHAMFData) obj.get(i)).m_eType == CVHAMFData.VHAMFDataValueType.ValNumber) {
						strV = String.valueOf(((CVHAMFData) obj.get(i)).m_numVal);
					} else if (((CVHAMFData) obj.get(i)).m_eType == CVHAMFData.VHAMFDataValueType.ValBool) {
						strV = String.valueOf(((CVHAMFData) obj.get(i)).m_boolVal);
					}
					
					ret += ((CVHAMFData) obj.get(i)).m_csName + "-" + strV;
				} else if (((CVHAMFData) obj.get(i)).m_eType == CVHAMFData.VHAMFDataValueType.ValObject) {
					// An object entry is searched once after the name loop if it fails to match
					// any single name in t, so it can be both appended and searched.
					searchNested = true;
				}
			}
			if (searchNested) {
				// The label built so far is passed down as pre, so nested matches continue the
				// same comma list.
				ret = collectMetaValues(ret, ((CVHAMFData) obj.get(i)).m_array, t);
			}
		}
		
		return ret;
	}
	
    public boolean writeMetaFrames(CVHFLVIdxReader reader, String path, String[] metaNames) {
    	Index[] idx = reader.GetIdx();
    	
    	long lastTs = 0;
    	String meta = "";
    	
    	for (int i = 0; i < idx.length; i++) {
    		CVHAMF pkt = reader.ReadPacket(i);
    		Index ix = idx[i];
    		// The test runs before this packet's own data is added, so values from several data
    		// packets feed one label until a later timestamp or the last index triggers a dump.
    		if (meta.length() > 0 && (pkt.m_dwTimestamp > lastTs || i == idx.length - 1)) {
    			// dump image
    			try {
        			// For example, path "out/clip", lastTs 2000 and meta "speed-3.0" give
        			// out/clip_2000_speed-3.0.png.
        			File outputfile = new File(path + "_" + lastTs + "_" + meta + ".png");
    				ImageIO.write(ExtractFrame(reader, lastTs), "png", outputfile);
    				
    				lastTs = pkt.m_dwTimestamp;
    				meta = "";
				} catch (IOException e) {
					// The first write failure ends the walk and returns false, and images already
					// written stay on disk.
					return false;
				}
    		}
    		if (ix.type == 18) { // data (metadata) packet
    			CVHAMFInvoke varMeta = new CVHAMFInvoke();
    			varMeta.loadData(pkt.m_data);
    			
    			meta = collectMetaValues(meta, varMeta.m_array, metaNames);
    		}
    	}
    	
    	return true;
    }
	
    public static void main( String[] args )
    {
		if (args.length < 3) {
			System.out.println("Syntax: <filename.flv> <outputpath\\fileprefix> <metaname1,metaname2,...>");
			return;
		}
		
		CVHFLVIdxReader reader  = new CVHFLVIdxReader();
		int ret = reader.Open(args[0]);
		
		// A negative result from Open is fatal, while a positive one only warns and the walk goes
		// on.
		if (ret < 0) {
			System.out.println("Bad FLV file.");
			return;
		} else if (ret > 0) {
			System.out.println("Warning! FLV file corrupted.");
		}
		
		MetaExtractor ext = new MetaExtractor( );
		
		if (ext.writeMetaFrames(reader, args[1], args[2].split(","))) {
			System.out.println( "Operation has completed successfully." );
		} else {
			System.out.println( "An error has occurred." );
		}
    }
}
