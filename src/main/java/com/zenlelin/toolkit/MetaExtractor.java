package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.CVHFLVIdxReader;
import com.zenlelin.rtmp.FlvIndexEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * A simple test class which extracts frames from a FLV file as PNG images,
 * named after the values of the requested META fields.
 */
public class MetaExtractor extends FrameExtractor {
	
	/**
	 * Builds up a long key-value string which contains all 
	 * the requested string, number and boolean fields the META frame defines.
	 * 
	 * @param curKey the key built so far
	 * @param array the AMF values of the META frame
	 * @param metaTags the names of the requested fields
	 * @return the extended key
	 */
	public String buildMetaString(String curKey, ArrayList array, String [] metaTags) {
		// The result extends curKey with matched fields as "name-value" pairs joined by commas;
		// tag "title" with string value "a/b" gives "title-a_b".
		String key = curKey;
		for (int i = 0; i < array.size(); i++) {
			boolean searchNested = false;
			for (int j = 0; j < metaTags.length; j++) {
				if (((CVHAMFData)array.get(i)).m_csName.compareTo(metaTags[j]) == 0) {
					if (key.length() > 0) key += ",";
					// A matched field of any other type is still added, with an empty value, as
					// "name-".
					String sVal = "";
					if (((CVHAMFData)array.get(i)).m_eType == AmfType.ValString) {
						// A null string value appears in the key as "name-null".
						sVal = toFileNamePart(((CVHAMFData)array.get(i)).m_csVal);
					}
					else if (((CVHAMFData)array.get(i)).m_eType == AmfType.ValNumber) {
						sVal = String.valueOf(((CVHAMFData)array.get(i)).m_numVal);
					}
					else if (((CVHAMFData)array.get(i)).m_eType == AmfType.ValBool) {
						sVal = String.valueOf(((CVHAMFData)array.get(i)).m_boolVal);
					}
					
					key += ((CVHAMFData)array.get(i)).m_csName + "-" + sVal;
				}
				else if (((CVHAMFData)array.get(i)).m_eType == AmfType.ValObject) {
					// Nested objects are searched with the same tags.
					searchNested = true;
				}
			}
			if (searchNested) {
				key = buildMetaString(key, ((CVHAMFData)array.get(i)).m_array, metaTags);
			}
		}
		
		return key;
	}

	/**
	 * Keeps a META value within a single file name component by replacing
	 * path separators.
	 *
	 * @param value the META value
	 * @return the value usable as part of a file name
	 */
	private static String toFileNamePart(String value) {
		if (value == null) return null;
		// Both slash kinds are replaced on every platform, so a value cannot add a directory level
		// to the output path.
		return value.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}

	/**
	 * Writes one PNG per group of META packets. Returns false on the first failed write; files
	 * already written stay.
	 */
	public boolean extractMetaFrames(CVHFLVIdxReader flvReader, String outputPrefix, String [] metaTags) {
		FlvIndexEntry []flvidx = flvReader.GetIdx();
		long lastTs = 0;
		String metaKey = "";
		
		for (int i = 0; i < flvidx.length; i++) {
			CVHAMF packet = flvReader.ReadPacket(i);
			FlvIndexEntry fi = flvidx[i];
			
			// Fields from all META packets since the last write share one key, written when a
			// later timestamp or the last packet is reached. The check runs before the current
			// packet is parsed.
			if ((metaKey.length() > 0) && ((packet.m_dwTimestamp > lastTs) || (i == flvidx.length - 1))) {
				try {
					// Prefix "out/clip", lastTs 4000 and key "title-a_b" give
					// "out/clip_4000_title-a_b.png".
					File f = new File(outputPrefix + "_" + lastTs + "_" + metaKey + ".png");
					ImageIO.write(this.ExtractFrame(flvReader, lastTs), "png", f);
					
					// lastTs advances only when a file is written.
					lastTs = packet.m_dwTimestamp;
					metaKey = "";
				}
				catch (IOException e) {
					return false;
				}
			}
			
			// Tag type 0x12 (18) is FLV script data, which carries the META fields.
			if (fi.tagType == 0x12) {
				CVHAMFInvoke amf = new CVHAMFInvoke();
				amf.loadData(packet.m_data);
				
				// Passing metaKey in lets fields accumulate across META packets.
				metaKey = buildMetaString(metaKey, amf.m_array, metaTags);
			}
		}
		
		return true;
	}

	/**
	 * The expected parameters are:
	 *    inputFLV outputprefix metatag1,metatag2,...
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Syntax: <filename.flv> <outputpath\\fileprefix> <metaname1,metaname2,...>");
			return;
		}
		
		CVHFLVIdxReader flvReader = new CVHFLVIdxReader();
		int status = flvReader.Open(args[0]);
		if (status < 0) {
			System.out.println("Bad FLV file.");
			return;
		}
		// A positive status only warns; extraction still runs.
		if (status > 0)
			System.out.println("Warning! FLV file corrupted.");
		
		
		MetaExtractor d = new MetaExtractor();
		// Empty names from ",," are kept as tags; trailing empty ones are dropped by split.
		String [] metaFields = args[2].split(",");
		boolean result = d.extractMetaFrames(flvReader, args[1], metaFields);

		if (result)
			System.out.println("Operation has completed successfully.");
		else 
			System.out.println("An error has occurred.");
	}

}
