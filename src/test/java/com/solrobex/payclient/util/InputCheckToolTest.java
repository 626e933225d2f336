/*
 * Shows that parseStringToProperties splits only at the whole "\r\n", keeps a bare "\n" and later
 * '=' inside flag's value, and drops the piece without '='.
 */
package com.solrobex.payclient.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class InputCheckToolTest {

    @Test
    public void splitsAtWholeSeparatorAndFirstEquals() {
        Properties res = InputCheckTool.parseStringToProperties(
                "orig=YWJj%3D%3D\r\nnoequals\r\nflag=a\nb=c\r\n", "\r\n");
        assertEquals("YWJj%3D%3D", res.getProperty("orig"));
        assertEquals("a\nb=c", res.getProperty("flag"));
        assertEquals(2, res.size());
    }
}
