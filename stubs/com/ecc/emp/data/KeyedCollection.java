/*
 * Stand-in for the EMP data framework's KeyedCollection, which the merchant's application supplies
 * and no package registry serves. It holds only what payclient calls: named fields in the order
 * they were added, written as XML by toString and read back by DataElementSerializer.
 */
package com.ecc.emp.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyedCollection {
    private String name = "";
    private Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public void setName(String name) {
        this.name = name;
    }

    public void addDataField(String name, Object value) {
        fields.put(name, value);
    }

    public void put(String name, Object value) {
        fields.put(name, value);
    }

    public Object getDataValue(String name) {
        return fields.get(name);
    }

    /**
     * &lt;kColl id="NAME"&gt;, one tab-indented &lt;field id="K" value="V"/&gt; a line, then
     * &lt;/kColl&gt;. Line breaks and tabs inside values are escaped too, so stripping the layout
     * keeps the values whole.
     */
    public String toString() {
        StringBuilder xml = new StringBuilder("<kColl id=\"" + escape(name) + "\">\n");
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            xml.append("\t<field id=\"").append(escape(field.getKey())).append("\" value=\"")
                    .append(escape(String.valueOf(field.getValue()))).append("\"/>\n");
        }
        return xml.append("</kColl>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
    }
}
