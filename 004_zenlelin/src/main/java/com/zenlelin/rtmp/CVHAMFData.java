/*
 * Holds one typed value tree that can be decoded from a byte stream, encoded back to one, built
 * from XML attributes or rendered as a debug string. Each value starts with a one-byte type
 * marker, and lengths and counts are big-endian. Objects and ECMA arrays hold named children that
 * end at a ValDataEnd entry, while strict arrays hold a counted run of unnamed children. loadData
 * reads from the buffer's position and returns the new position, or -1. storeData builds each
 * value in a scratch buffer grown by reserveArray and joins it onto the caller's buffer with
 * appendArray.
 */
package com.zenlelin.rtmp;

import com.zenlelin.toolkit.util.XMLTools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CVHAMFData
{
    /**
     * The wire code of each constant equals its ordinal. loadData decodes by indexing values()
     * with the type byte, while storeData encodes with val(), so both orders must stay in step.
     */
    public enum VHAMFDataValueType
    {
        ValNumber(0), ValBool(1), ValString(2), ValObject(3), ValMovieClip(4),
        ValNull(5), ValUndefined(6), ValReference(7), ValECMAarray(8), ValDataEnd(9),
        ValStrictArray(10), ValDate(11), ValLongString(12);
        
        private final int type;
        final int val() {return type;}
        VHAMFDataValueType(int type_) { type = type_; }
   }
	
    /**
     * m_eType decides which of the following fields is meaningful. m_numVal holds numbers and the
     * double part of dates. m_refVal holds reference indexes and the 16-bit date offset. m_csName
     * is the key used inside objects and ECMA arrays. m_array holds the CVHAMFData children of
     * containers.
     */
    public VHAMFDataValueType m_eType;
    public double m_numVal;
    public int m_refVal;
    public boolean m_boolVal;
    public String m_csVal;
    public String m_csName;
    public ArrayList m_array = new ArrayList();
    //loading related
    public int m_iLoadPtr;
    /**
     * m_iLoadPtr records where loadData started, including any name prefix, and m_iLoadValPtr
     * records where the type byte sat. Both stay -1 until a load runs.
     */
    public int m_iLoadValPtr;
    public boolean m_bLoadNamed;
	
    public CVHAMFData()
    {
        Init();
    }

    /**
     * If s is null the value stays ValNull, and the name is then ignored too.
     */
    public CVHAMFData(String s, String name)
    {
        Init();
        if(s != null)
        {
            m_eType = VHAMFDataValueType.ValString;
            m_csVal = s;
            if(name != null)
            {
                m_csName = name;
            }
        }
    }

    public CVHAMFData(String s)
    {
        Init();
        if(s != null)
        {
            m_eType = VHAMFDataValueType.ValString;
            m_csVal = s;
        }
    }

    public CVHAMFData(double d, String name)
    {
        Init();
        m_eType = VHAMFDataValueType.ValNumber;
        m_numVal = d;
        if(name != null)
        {
            m_csName = name;
        }
    }

    public CVHAMFData(double d)
    {
        Init();
        m_eType = VHAMFDataValueType.ValNumber;
        m_numVal = d;
    }

    public CVHAMFData(boolean b, String name)
    {
        Init();
        m_eType = VHAMFDataValueType.ValBool;
        m_boolVal = b;
        if(name != null)
        {
            m_csName = name;
        }
    }

    public CVHAMFData(boolean b)
    {
        Init();
        m_eType = VHAMFDataValueType.ValBool;
        m_boolVal = b;
    }

    public CVHAMFData(VHAMFDataValueType t, String name)
    {
        Init();
        m_eType = t;
        if(name != null)
        {
            m_csName = name;
        }
    }

    public CVHAMFData(VHAMFDataValueType t)
    {
        Init();
        m_eType = t;
    }

    /**
     * Children are copied recursively, so the copy's tree can be changed without touching o. The
     * load pointers are not copied; Init resets them to -1.
     */
    public CVHAMFData(CVHAMFData o)
    {
        Init();
        m_eType = o.m_eType;
        m_numVal = o.m_numVal;
        m_refVal = o.m_refVal;
        m_boolVal = o.m_boolVal;
        m_csVal = o.m_csVal;
        m_csName = o.m_csName;
        for(int i = 0 ; i < o.m_array.size() ; i++)
        {
            m_array.add(new CVHAMFData((CVHAMFData)o.m_array.get(i)));
        }
    }

    /**
     * A fresh value is ValNull with an empty name and string, which storeData and storeString can
     * use without null checks. m_array is not cleared here; the constructors call this only while
     * the list is new.
     */
    protected void Init()
    {
        m_eType = VHAMFDataValueType.ValNull;
        m_numVal = 0;
        m_refVal = 0;
        m_boolVal = false;

        m_iLoadPtr = -1;
        m_iLoadValPtr = -1;
        m_bLoadNamed = false;

        m_csName = "";
        m_csVal = "";
    }

    public int loadData(ByteBuffer buf)
    {
        return loadData(buf, false);
    }
	
    /**
     * The name and string bytes are read directly from buf.array() at the buffer position, so buf
     * must be array-backed. On -1, the buffer position is left wherever the read stopped, so a
     * caller retrying after more data arrives must restore the position itself.
     */
    public int loadData(ByteBuffer buf, boolean bNamed)
    {
        m_iLoadPtr = buf.position();
        if(bNamed)
        {
            //strings names are limited to 65535 chars
            if((buf.position() > (buf.limit() - 2)))
            {
                return -1; // not enough data in buffer
            }
            // The two-byte big-endian name length: for example, bytes 0x00 0x05 give 5. The name
            // is decoded with the platform default charset.
            int iLen = 0x00;
            iLen |= (buf.get() & 0xFF);		iLen <<= 8;
            iLen |= (buf.get() & 0xFF);		
			
            if((buf.position() > (buf.limit() - iLen)))
            {
                return -1; // not enough data in buffer
            }
            m_csName = new String(buf.array(), buf.position(), iLen);			
            buf.position(buf.position()+iLen);
        }
		
        if((buf.position() > (buf.limit() - 1)))
        {
            return -1; // not enough data in buffer
        }
        m_iLoadValPtr = buf.position();
        // Masking keeps the byte in 0..255. Any code from 13 upward has no enum constant and is
        // rejected.
        int iType = buf.get() & 0xFF;
        VHAMFDataValueType[] types = VHAMFDataValueType.values();
        if(iType >= types.length)
        {
            return -1; // unknown value type
        }
        m_eType  =  types[iType];
		
        if(m_eType == VHAMFDataValueType.ValNumber)
        {
            if((buf.position() > (buf.limit() - 8)))
            {
                return -1; // not enough data in buffer
            }
            // The caller's byte order is saved and restored, so only this read is forced to
            // big-endian.
            ByteOrder t	= buf.order();
            buf.order(ByteOrder.BIG_ENDIAN);
            m_numVal = buf.getDouble();
            buf.order(t);
        }
        else if(m_eType == VHAMFDataValueType.ValBool)
        {
            if((buf.position() > (buf.limit() - 1)))
            {
                return -1; // not enough data in buffer
            }
            // Any non-zero byte reads as true.
            m_boolVal	= buf.get() != 0x00;
        }
        else 
        if ((m_eType == VHAMFDataValueType.ValString) ||
            (m_eType == VHAMFDataValueType.ValLongString) ||
            (m_eType == VHAMFDataValueType.ValMovieClip))
        {
            //strings are limited to 65535 chars
            if((buf.position() > (buf.limit() - 2)))
            {
                return -1; // not enough data in buffer
            }
            // Strings carry a 16-bit length. ValLongString reads two more bytes into a 32-bit
            // length: for example, 00 01 00 00 gives 65536.
            int iLen = 0x00;
            iLen |= (buf.get() & 0xFF);		iLen <<= 8;
            iLen |= (buf.get() & 0xFF);		
            if(m_eType == VHAMFDataValueType.ValLongString)
            {
                if((buf.position() > (buf.limit() - 2)))
                {
                    return -1; // not enough data in buffer
                }
                iLen <<= 8;
                iLen |= (buf.get() & 0xFF);		iLen <<= 8;
                iLen |= (buf.get() & 0xFF);		
            }
            if((buf.position() > (buf.limit() - iLen)))
            {
                return -1; // not enough data in buffer
            }
            m_csVal = new String(buf.array(), buf.position(), iLen);
            buf.position(buf.position()+iLen);	
            // Long strings are stored as ValString after loading. storeData picks the long form
            // again only when the encoded bytes exceed 65535.
            if(m_eType == VHAMFDataValueType.ValLongString)
            {
                m_eType = VHAMFDataValueType.ValString;
            }
        }
        else
        if(m_eType == VHAMFDataValueType.ValObject)
        {
            // Each member is read as a named value. The terminator arrives as an empty name
            // followed by the ValDataEnd type byte, so it decodes like a member and ends the loop
            // without being added.
            while(true)
            {
                CVHAMFData v = new CVHAMFData();
                int iret = v.loadData(buf, true);
                if(iret < 0)
                	return iret;
                buf.position(iret);
                if(v.m_eType == VHAMFDataValueType.ValDataEnd )
                {
                    break;
                }
                m_array.add(v);
            }
        }
        else if(m_eType == VHAMFDataValueType.ValECMAarray )
        {
		//index limited to 0xffffffff
            if((buf.position() > (buf.limit() - 4)))
            {
                return -1; // not enough data in buffer
            }
            // The declared count is read as four big-endian bytes, but the members that follow are
            // still read up to the terminator, not by count.
            int iSize = 0x00; //index
            iSize |= (buf.get() & 0xFF);		iSize <<= 8;
            iSize |= (buf.get() & 0xFF);		iSize <<= 8;
            iSize |= (buf.get() & 0xFF);		iSize <<= 8;
            iSize |= (buf.get() & 0xFF);		
            int iInx = 0;
            while(true) 
            {
                CVHAMFData v = new CVHAMFData();
                int iret = v.loadData(buf, true);
                if(iret < 0)
                	return iret;
                buf.position(iret);
                if(v.m_eType == VHAMFDataValueType.ValDataEnd ) 
                {
                    break;
                }
                m_array.add(v);
                iInx++;
            }
            // The array is padded with ValUndefined entries up to the declared count. For example,
            // a count of 5 with 3 named members adds 2 undefined children.
            while(iInx < iSize && iInx < buf.limit()) 
            {
                CVHAMFData v = new CVHAMFData(VHAMFDataValueType.ValUndefined);
                m_array.add(v);
                iInx++;
            }
        }
        else if(m_eType == VHAMFDataValueType.ValStrictArray )
        {
            //index limited to 0xffffffff
            if((buf.position() > (buf.limit() - 4)))
            {
                return -1; // not enough data in buffer
            }
            int iSize = 0x00; //index
            iSize |= (buf.get() & 0xFF);		iSize <<= 8;
            iSize |= (buf.get() & 0xFF);		iSize <<= 8;
            iSize |= (buf.get() & 0xFF);		iSize <<= 8;
            iSize |= (buf.get() & 0xFF);		
            // A strict array is exactly iSize unnamed values with no terminator. A count whose top
            // bit is set becomes negative, so no items are read.
            for(int iInx = 0 ; iInx < iSize ; iInx++) 
            {
                CVHAMFData v = new CVHAMFData();
                int iret = v.loadData(buf, false);
                if(iret < 0)
                	return iret;
                buf.position(iret);
                m_array.add(v);
            }
        }
        else
        if(m_eType == VHAMFDataValueType.ValReference)
        {
            // A reference is a 16-bit big-endian index.
            if((buf.position() > (buf.limit() - 2)))
            {
                return -1; // not enough data in buffer
            }
            m_refVal = 0x0000;
            m_refVal |= (buf.get() & 0xFF);		m_refVal <<= 8;
            m_refVal |= (buf.get() & 0xFF);		
        }
        else
        if(m_eType == VHAMFDataValueType.ValDate)
        {
            // A date needs 10 bytes: an 8-byte big-endian double followed by a 16-bit offset kept
            // in m_refVal.
            if((buf.position() > (buf.limit() - 10)))
            {
                return -1; // not enough data in buffer
            }
            ByteOrder t	= buf.order();
            buf.order(ByteOrder.BIG_ENDIAN);
            m_numVal = buf.getDouble();
            buf.order(t);
            m_refVal = 0x0000;
            m_refVal |= (buf.get() & 0xFF);		m_refVal <<= 8;
            m_refVal |= (buf.get() & 0xFF);		
        }

        // ValNull, ValUndefined and ValDataEnd have no payload, so for them this is the position
        // right after the type byte.
        return buf.position();
    }

    /**
     * With no buffer to append to, the result holds only this value.
     */
    public ByteBuffer storeData()
    {
        return storeData(null,false);
    }

    public ByteBuffer storeData(ByteBuffer buf)
    {
        return storeData(buf,false);
    }

    //serialize this value and append it to buf
    public ByteBuffer storeData(ByteBuffer buf,boolean bStoreName)
    {
        //reserve a chunk of array space
        ByteBuffer t = ByteBuffer.allocate(128); 
        //save name
        if(bStoreName)
        {
            //strings are limited to 65535 chars
            byte[] nameBytes = m_csName.getBytes();
            // The extra 1 reserves room for the type byte written after the name. The name length
            // is written as two big-endian bytes.
            t = reserveArray(t,t.position() + 2+nameBytes.length+1);
            t.put( (byte)((nameBytes.length >> 8) & 0xFF)); 
            t.put( (byte)(nameBytes.length & 0xFF) );
            if(nameBytes.length > 0)
            {
                t.put(nameBytes);
            }
        }
        else
        {
            // Unnamed values need room only for the type byte.
            t = reserveArray(t, t.position() + 1);
        }
        //save type
        VHAMFDataValueType eType = m_eType;
        // A string whose encoded bytes exceed 65535 is written as ValLongString so its length fits
        // a 32-bit prefix. m_eType itself is left unchanged.
        if((m_eType == VHAMFDataValueType.ValString) && 
            (m_csVal.getBytes().length > 65535))
        {
            //strings are limited to 65535 chars
            eType = VHAMFDataValueType.ValLongString;
        }
        t.put((byte)eType.val()); 
        //type data
        if(eType == VHAMFDataValueType.ValNumber)
        {
            //64 bit double (big endian)
            t = reserveArray(t, t.position() + 8);
            // The byte order is set on the scratch buffer only, so the caller's buffer keeps its
            // own order.
            t.order(ByteOrder.BIG_ENDIAN);
            t.putDouble(m_numVal);
        }
        else 
        if(eType == VHAMFDataValueType.ValBool)
        {
            t = reserveArray(t, t.position() + 1);
            t.put((byte)(m_boolVal ? 0x01 : 0x00));
        }
        else 
        if((eType == VHAMFDataValueType.ValString) || 
            (eType == VHAMFDataValueType.ValLongString) || 
            (eType == VHAMFDataValueType.ValMovieClip))
        {
            byte[] valBytes = m_csVal.getBytes();
            // The space reserved is the payload plus a 4-byte length prefix for long strings or a
            // 2-byte prefix otherwise.
            t = reserveArray(t, t.position() + valBytes.length + 
              ((eType == VHAMFDataValueType.ValLongString) ? 4 : 2));
            //long strings have a 32 bit length, others 16 bit
            if(eType == VHAMFDataValueType.ValLongString)
            {
                t.put((byte)((valBytes.length >> 24) & 0xFF)); 
                t.put((byte)((valBytes.length >> 16) & 0xFF)); 
            }
            t.put((byte)((valBytes.length >> 8) & 0xFF)); 
            t.put((byte)(valBytes.length & 0xFF)); 
            if(valBytes.length > 0) 
            {
                t.put(valBytes);
            }
        }
        else 
        if(m_eType == VHAMFDataValueType.ValObject)
        {
            // Each child writes its name and value and returns the grown scratch buffer. The
            // terminator then comes out as bytes 00 00 09: an empty name and the ValDataEnd code.
            int i;
            for(i = 0 ; i < m_array.size() ; i++) 
            {
                CVHAMFData c = (CVHAMFData)m_array.get(i);
                t = c.storeData(t,true);
            }
            //throw an end of object marker
            CVHAMFData c = new CVHAMFData(VHAMFDataValueType.ValDataEnd);
            t = c.storeData(t,true);
        }
        else 
        if(m_eType == VHAMFDataValueType.ValECMAarray)
        {
            // The count written is m_array.size(), including undefined entries skipped below.
            // loadData pads those back as trailing ValUndefined children.
            int i;
            //index limited to 0xffffffff
            t = reserveArray(t, t.position() + 4);
            t.put((byte)((m_array.size() >> 24)& 0xFF));
            t.put((byte)((m_array.size() >> 16)& 0xFF));
            t.put((byte)((m_array.size() >> 8)& 0xFF));
            t.put((byte)(m_array.size()& 0xFF));
            for(i = 0 ; i < m_array.size() ; i++)
            {
                //skip undefined entries that have an empty value
                if((((CVHAMFData)m_array.get(i)).m_eType != VHAMFDataValueType.ValUndefined) || 
                    (((CVHAMFData)m_array.get(i)).m_csVal.length() > 0)) 
                {
                    t = ((CVHAMFData)m_array.get(i)).storeData(t,true);
                }
            }
            //throw an end of object marker
            CVHAMFData c = new CVHAMFData(VHAMFDataValueType.ValDataEnd);
            t = c.storeData(t,true);
        }
        else 
        if(m_eType == VHAMFDataValueType.ValStrictArray)
        {
            // This mirrors the strict-array read: a 4-byte count, then each child without a name
            // and with no terminator.
            int i;
            //index limited to 0xffffffff
            t = reserveArray(t, t.position() + 4);
            t.put((byte)((m_array.size() >> 24)& 0xFF));
            t.put((byte)((m_array.size() >> 16)& 0xFF));
            t.put((byte)((m_array.size() >> 8)& 0xFF));
            t.put((byte)(m_array.size()& 0xFF));
            for(i = 0 ; i < m_array.size() ; i++) 
            {
                t = ((CVHAMFData)m_array.get(i)).storeData(t,false);
            }
        }
        else 
        if(m_eType == VHAMFDataValueType.ValReference)
        {
            // Only the low 16 bits of m_refVal are written.
            t = reserveArray(t, t.position() + 2);
            t.put((byte)((m_refVal >> 8)& 0xFF));
            t.put((byte)(m_refVal& 0xFF));
        }
        else 
        if(m_eType == VHAMFDataValueType.ValDate)
        {
            // Ten bytes are reserved for the date: the double plus the 16-bit offset.
            t = reserveArray(t, t.position() + 10);
            //64 bit double (big endian) followed by a 16 bit time offset
            t.order(ByteOrder.BIG_ENDIAN);
            t.putDouble(m_numVal);
            t.put((byte)((m_refVal >> 8)& 0xFF));
            t.put((byte)(m_refVal& 0xFF));
        }

        // appendArray returns a new buffer with its position at the end. A caller must flip or
        // rewind it before reading, and buf's own limit and position are rewritten.
        return appendArray(buf,t);
    }

    public String storeString()
    {
        return storeString(false);
    }

    /**
     * Builds a debug rendering; named children print as "name : value". For example, an object
     * holding a number child a equal to 1 renders as obj{a : 1.0}. Strings are quoted and movie
     * clips are wrapped in angle brackets.
     */
    public String storeString(boolean bStoreName)
    {
        String t = "";
        if(bStoreName)
        {
            t += m_csName + " : ";
        }
        if(m_eType == VHAMFDataValueType.ValNumber)
        {
            t += Double.toString(m_numVal);
        }
        else 
        if(m_eType == VHAMFDataValueType.ValBool)
        {
            if(m_boolVal)
                t += "true";
            else
                t += "false";
        }
        else		
        if(m_eType == VHAMFDataValueType.ValNull)
        {
            t += "null";
        }
        else		
        if(m_eType == VHAMFDataValueType.ValUndefined)
        {
            t += "undefined";
        }
        else		
        if(m_eType == VHAMFDataValueType.ValDataEnd)
        {
            t += "dataend";
        }
        else		
        if((m_eType == VHAMFDataValueType.ValString) || 
            (m_eType == VHAMFDataValueType.ValLongString) || 
            (m_eType == VHAMFDataValueType.ValMovieClip))
        {
            if(m_eType == VHAMFDataValueType.ValMovieClip)
            {
                t += "<";
            }
            t += "\"";
            t += m_csVal;
            t += "\"";
            if(m_eType == VHAMFDataValueType.ValMovieClip)
                t += ">";
        }
        else 
        if((m_eType == VHAMFDataValueType.ValObject) || 
            (m_eType == VHAMFDataValueType.ValECMAarray) || 
            (m_eType == VHAMFDataValueType.ValStrictArray))
        {
            int i;
            if(m_eType == VHAMFDataValueType.ValObject)
                t += "obj{";
            if(m_eType == VHAMFDataValueType.ValECMAarray)
               t += "ecm{";
            if(m_eType == VHAMFDataValueType.ValStrictArray)
                t += "sct{";
            for(i = 0 ; i < m_array.size() ; i++) 
            {
                if(i > 0)
                {
                    t += ", ";
                }
                t += ((CVHAMFData)m_array.get(i)).storeString(true);
            }
            t += "}";
        }
        else 
        if(m_eType == VHAMFDataValueType.ValReference)
        {
            t += "ref ";
            t += Integer.toString(m_refVal);
        }
        else 
        if(m_eType == VHAMFDataValueType.ValDate)
        {
            t += "date ";
            t += Double.toString(m_numVal);
            t += "+";
            t += Integer.toString(m_refVal);
        }
        else 
        {
            t += "warning! unknown!";
        }
        return t;
    }

    public void loadXML(Node node)
    {
        // The type is the numeric code in the "type" attribute, with ValUndefined's code passed as
        // the default. A non-numeric code makes parseInt throw, and a code past the last constant
        // makes the values() index throw.
        m_eType = VHAMFDataValueType.values()[Integer.parseInt(XMLTools.getNamedAttributeDefault(node,"type",Integer.toString(VHAMFDataValueType.ValUndefined.val())))];
        m_csName = XMLTools.getNamedAttributeDefault(node,"name","");
        if(m_eType == VHAMFDataValueType.ValNumber)
            m_numVal = Double.parseDouble(XMLTools.getNamedAttributeDefault(node,"value","0"));
        else 
        if(m_eType == VHAMFDataValueType.ValBool)
        {
            // After lowercasing and trimming, only "yes", "true" or "1" give true; anything else
            // is false.
            String t = XMLTools.getNamedAttributeDefault(node,"value","0");
            t = t.toLowerCase();
            t = t.trim();
            m_boolVal = (t.equals("yes")) || (t.equals("true")) || (t.equals("1"));
        }
        else		
        if((m_eType == VHAMFDataValueType.ValString) || 
            (m_eType == VHAMFDataValueType.ValLongString) || 
            (m_eType == VHAMFDataValueType.ValMovieClip))
        {
            m_csVal = XMLTools.getNamedAttributeDefault(node,"value","");
        }
        else 
        if((m_eType == VHAMFDataValueType.ValObject) || 
            (m_eType == VHAMFDataValueType.ValECMAarray) || 
            (m_eType == VHAMFDataValueType.ValStrictArray))
        {
            // Only child nodes named "value" become children; text and other nodes are skipped.
            // They are added after whatever m_array already holds.
            NodeList children = node.getChildNodes();
            for(int i = 0 ; i < children.getLength();i++ )
            {
                Node child = children.item(i);
                if(child.getNodeName().equals("value"))
                {
                    CVHAMFData v = new CVHAMFData();
                    v.loadXML(child);
                    m_array.add(v);
                }
            }
        }
        else 
        if(m_eType == VHAMFDataValueType.ValReference)
        {
            m_refVal = Integer.parseInt(XMLTools.getNamedAttributeDefault(node,"value","0"));
        }
        else 
        if(m_eType == VHAMFDataValueType.ValDate)
        {
            m_numVal = Double.parseDouble(XMLTools.getNamedAttributeDefault(node,"value","0"));
            // The date's 16-bit offset comes from the separate "timeoffset" attribute.
            m_refVal = Integer.parseInt(XMLTools.getNamedAttributeDefault(node,"timeoffset","0"));
        }
    }

    //append these two
    protected static ByteBuffer appendArray(ByteBuffer arr1, ByteBuffer arr2) 
    {
        // Each input supplies its bytes from 0 up to its current position and is flipped in place.
        // The result has exactly the combined size, with its position at the end: for example, 3
        // bytes plus 5 bytes give capacity 8 and position 8. Either input may be null.
        int len = 0;
        if(arr1 != null) 
        {
            len += arr1.position();
            arr1.limit(arr1.position());
            arr1.position(0);
        }
        if(arr2 != null) 
        {
            len += arr2.position();
            arr2.limit(arr2.position());
            arr2.position(0);
        }
        ByteBuffer t = ByteBuffer.allocate(len); 
        if(arr1 != null)
        {
            t.put(arr1);
        }
        if(arr2 != null)
        {
            t.put(arr2);
        }
        return t;
    }

    //reserve memory space
    protected static ByteBuffer reserveArray(ByteBuffer arr, int minlen) 
    {
        // If the capacity already suffices, only the limit is raised to minlen and the position is
        // kept. Otherwise a buffer of exactly minlen is allocated and the bytes written so far are
        // copied in. For example, 10 written bytes and minlen 70000 give a 70000-byte buffer at
        // position 10.
        if((arr != null) && (arr.capacity() >= minlen)) 
        {
            arr.limit(minlen);
            return arr;
        }
        ByteBuffer t = ByteBuffer.allocate(minlen); 
        if(arr != null) 
        {
            arr.flip();
            t.put(arr);
            t.position(arr.position());
        }
        return t;
    }

    /**
     * Returns the first child whose name matches name exactly, skipping null entries, or null if
     * none matches.
     */
    public CVHAMFData findName(String name)
    {
        for(int i = 0 ; i < m_array.size() ; i++) 
        {
            if((m_array.get(i) != null) && 
                (((CVHAMFData)m_array.get(i)).m_csName.compareTo(name) == 0)) 
            {
                return (CVHAMFData)m_array.get(i);
            }
        }
        return null;
    }
}
