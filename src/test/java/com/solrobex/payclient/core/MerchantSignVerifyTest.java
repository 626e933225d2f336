/*
 * Checks that MerchantSignVerify's two signature forms each verify their own text and refuse
 * altered data and each other's output. The tests rely on the constructor changing what the static
 * methods use, so the second test restores it with the no-argument constructor in finally.
 */
package com.solrobex.payclient.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MerchantSignVerifyTest {
    private static final String ORI = "orderId=000760|seqNo=10825000073|userId=用户01";

    @Test
    public void selfSignAndVerifyInBothVariants() {
        String sign = MerchantSignVerify.merchantSignData(ORI);
        String signABA = MerchantSignVerify.merchantSignData_ABA(ORI);
        assertTrue(MerchantSignVerify.merchantVerifySelf(sign, ORI));
        assertTrue(MerchantSignVerify.merchantVerifySelf_ABA(signABA, ORI));
        assertFalse(MerchantSignVerify.merchantVerifySelf(sign, ORI + "0"));
        assertFalse(MerchantSignVerify.merchantVerifySelf_ABA(signABA, ORI + "0"));
        // Each form's signature text must be refused by the other form's verifier.
        assertFalse(MerchantSignVerify.merchantVerifySelf(signABA, ORI));
        assertFalse(MerchantSignVerify.merchantVerifySelf_ABA(sign, ORI));
    }

    @Test
    public void wrongStorePasswordGivesNullAndFalse() {
        // Signed before the bad password is set, so a valid signature exists to show that
        // verification fails afterwards too.
        String sign = MerchantSignVerify.merchantSignData_ABA(ORI);
        new MerchantSignVerify("wrongpass");
        try {
            assertNull(MerchantSignVerify.merchantSignData(ORI));
            assertNull(MerchantSignVerify.merchantSignData_ABA(ORI));
            assertFalse(MerchantSignVerify.merchantVerifySelf_ABA(sign, ORI));
        } finally {
            new MerchantSignVerify();
        }
    }
}
