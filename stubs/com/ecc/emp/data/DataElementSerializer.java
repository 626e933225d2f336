/*
 * Stand-in for the EMP data framework's DataElementSerializer, which the merchant's application
 * supplies and no package registry serves. It reads back the XML that KeyedCollection.toString
 * writes, with or without its line breaks and tabs, using the JDK's XML parser.
 */
package com.ecc.emp.data;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataElementSerializer {

    public static KeyedCollection serializeFrom(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        if (!root.getTagName().equals("kColl")) {
            throw new IllegalArgumentException("不是kColl报文：" + root.getTagName());
        }
        KeyedCollection collection = new KeyedCollection();
        collection.setName(root.getAttribute("id"));
        NodeList fields = root.getElementsByTagName("field");
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            collection.addDataField(field.getAttribute("id"), field.getAttribute("value"));
        }
        return collection;
    }
}
