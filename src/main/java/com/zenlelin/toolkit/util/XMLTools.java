package com.zenlelin.toolkit.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLTools 
{
	/**
	 * Parses an XML text; null when it doesn't parse.
	 */
	public static Document getDocumentFromXML(String xml)
	{
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} 
		catch (Exception e) 
		{
			return null;
		}
	}

	/**
	 * Returns the default when the attribute is absent.
	 */
	public static String getNamedAttributeDefault(Node node, String name, String defstr)
	{
		Node attr = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return attr == null ? defstr : attr.getNodeValue();
	}
}
