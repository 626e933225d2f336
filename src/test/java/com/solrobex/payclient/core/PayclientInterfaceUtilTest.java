package com.solrobex.payclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ecc.emp.data.KeyedCollection;
import com.solrobex.payclient.bean.exception.CsiiException;
import com.solrobex.payclient.bean.exception.CsiiHostException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import paygate.PayGate;

public class PayclientInterfaceUtilTest {
    /**
     * Pipe-separated fields with Chinese text, so the signatures cover GBK multi-byte data.
     */
    private static final String ORI = "orderId=000760|userId=用户01";

    @BeforeClass
    public static void startGateway() throws Exception {
        PayGate.start();
    }

    @AfterClass
    public static void stopGateway() {
        PayGate.stop();
    }

    private static KeyedCollection order() {
        KeyedCollection input = new KeyedCollection();
        input.setName("input");
        input.addDataField("orderId", "000760");
        // Holds characters that KeyedCollection escapes in its XML (<, >, &, quotes, tab), so the
        // round trips below prove the escaping is reversed.
        input.addDataField("memo", "测试<订单>\t\"甲\" & 乙");
        return input;
    }

    @Test
    public void executeReturnsFieldsSentAndBusinessCode() throws Exception {
        KeyedCollection output = new PayclientInterfaceUtil().execute(order(), "A01");
        assertEquals("000760", output.getDataValue("orderId"));
        assertEquals("测试<订单>\t\"甲\" & 乙", output.getDataValue("memo"));
        // businessCode is not in order(); it can only come from the gateway's reply.
        assertEquals("A01", output.getDataValue("businessCode"));
        // sendSign and sendOrig are the request's own signature and text, while sign and orig are
        // the gateway's, so each is checked against its own key.
        assertTrue(MerchantSignVerify.merchantVerifySelf_ABA((String) output.getDataValue("sendSign"),
                (String) output.getDataValue("sendOrig")));
        assertTrue(MerchantSignVerify.merchantVerifyPayGate_ABA((String) output.getDataValue("sign"),
                (String) output.getDataValue("orig")));
    }

    @Test
    public void requestSignedWithAnotherKeyIsRefused() throws Exception {
        try {
            new PayclientInterfaceUtil("otherkey").execute(order(), "A01");
            fail();
        } catch (CsiiHostException e) {
            // the gateway answers without its SDBPAYGATE flag
        } finally {
            new PayclientInterfaceUtil();
        }
    }

    @Test
    public void emptyPathUsesDefaultBundleAndKeepsItsOwn() throws Exception {
        // Built with the default bundle before othergate is loaded; execute still succeeding shows
        // util kept the settings it read at construction.
        PayclientInterfaceUtil util = new PayclientInterfaceUtil("");
        try {
            new PayclientInterfaceUtil("othergate");
            assertEquals("A01", util.execute(order(), "A01").getDataValue("businessCode"));
        } finally {
            new PayclientInterfaceUtil();
        }
    }

    @Test
    public void executeWithGatewayStoppedFails() throws Exception {
        // Expects exactly CsiiException, not a subclass; the gateway is restarted in finally so
        // later tests and stopGateway find it running.
        PayGate.stop();
        try {
            new PayclientInterfaceUtil().execute(order(), "A01");
            fail();
        } catch (CsiiException e) {
            assertEquals(CsiiException.class, e.getClass());
        } finally {
            PayGate.start();
        }
    }

    @Test
    public void gatewaySignatureIsCheckedAgainstPaygateKey() throws Exception {
        PayclientInterfaceUtil util = new PayclientInterfaceUtil();
        String gatewaySign = util.getSignData(ORI);
        String merchantSign = MerchantSignVerify.merchantSignData_ABA(ORI);
        assertTrue(util.verifyData(gatewaySign, ORI));
        assertTrue(MerchantSignVerify.merchantVerifyPayGate_ABA(gatewaySign, ORI));
        // verifyData checks against the paygate key, so the merchant's own signature over the same
        // text must fail.
        assertFalse(util.verifyData(merchantSign, ORI));
        assertFalse(MerchantSignVerify.merchantVerifyPayGate_ABA(merchantSign, ORI));
    }

    @Test
    public void signedCollectionParsesBack() throws Exception {
        PayclientInterfaceUtil util = new PayclientInterfaceUtil();
        KeyedCollection signed = util.getSignData(order());
        String orig = (String) signed.getDataValue("orig");
        assertTrue(MerchantSignVerify.merchantVerifySelf_ABA((String) signed.getDataValue("sign"), orig));
        KeyedCollection parsed = util.parseOrigData(orig);
        assertEquals("测试<订单>\t\"甲\" & 乙", parsed.getDataValue("memo"));
        // Comparing the toString forms checks names, order and values together.
        assertEquals(order().toString(), parsed.toString());
    }

    @Test
    public void base64RoundTripsChineseTextOverSeveralLines() throws Exception {
        String text = "商户订单支付请求，金额一百元整。" + ORI + "商户订单支付请求，金额一百元整。";
        String base64 = PayclientInterfaceUtil.Base64Encode(text, "GBK");
        // The 92 GBK bytes of text encode to 124 Base64 characters, so the first line break falls
        // after 76 of them.
        assertEquals(76, base64.indexOf("\r\n"));
        assertEquals(text, PayclientInterfaceUtil.Base64Decode(base64, "GBK"));
    }
}
