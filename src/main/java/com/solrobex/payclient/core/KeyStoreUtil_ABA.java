package com.solrobex.payclient.core;

import java.security.KeyStore;
import java.util.Base64;

/**
 * KeyStoreUtil for ABA Bank: SHA256withRSA, the signature written as one line of Base64 text.
 */
public class KeyStoreUtil_ABA extends KeyStoreUtil {

    public KeyStoreUtil_ABA(KeyStore keyStore) throws Exception {
        super(keyStore);
    }

    /**
     * Makes the same kind of signature as signDataRSA, so verifyDataRSA accepts it.
     */
    public String getSignData(String alias, String password, String data) {
        return signDataRSA(alias, password, data);
    }

    String algorithm() {
        return "SHA256withRSA";
    }

    String encode(byte[] sign) {
        return Base64.getEncoder().encodeToString(sign);
    }

    byte[] decode(String sign) {
        return Base64.getDecoder().decode(sign);
    }
}
