package com.solrobex.payclient.core;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs and verifies with the entries of a loaded keystore: SHA1withRSA over the data's GBK bytes,
 * the signature written as hex text. Every certificate is read into a CertificateInfo when the
 * object is built, so a null or never-loaded keystore makes the constructor throw.
 */
public class KeyStoreUtil {
    private static final String ENCODING = "GBK";
    private KeyStore keyStore;
    private Map<String, CertificateInfo> certificates = new HashMap<String, CertificateInfo>();

    public KeyStoreUtil(KeyStore keyStore) throws Exception {
        this.keyStore = keyStore;
        for (String alias : Collections.list(keyStore.aliases())) {
            CertificateInfo info = new CertificateInfo();
            info.setAlias(alias);
            info.setCertificate(keyStore.getCertificate(alias));
            info.setCertificateChain(keyStore.getCertificateChain(alias));
            info.setCreationDate(keyStore.getCreationDate(alias));
            certificates.put(alias, info);
        }
    }

    KeyInfo getKeyInfo(String alias, String password) throws Exception {
        KeyInfo info = new KeyInfo();
        info.setAlias(alias);
        info.setKey(keyStore.getKey(alias, password.toCharArray()));
        info.setCreationDate(keyStore.getCreationDate(alias));
        return info;
    }

    /**
     * Returns null when the key under alias can't be read with password or signing fails.
     */
    public String signDataRSA(String alias, String password, String data) {
        try {
            Signature signature = Signature.getInstance(algorithm());
            signature.initSign((PrivateKey) getKeyInfo(alias, password).getKey());
            signature.update(data.getBytes(ENCODING));
            return encode(signature.sign());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false on a mismatch and on any failure, such as an unknown alias or unreadable signMsg.
     */
    public boolean verifyDataRSA(String alias, String signMsg, String origMsg) {
        try {
            Signature signature = Signature.getInstance(algorithm());
            signature.initVerify(certificates.get(alias).getCertificate());
            signature.update(origMsg.getBytes(ENCODING));
            return signature.verify(decode(signMsg));
        } catch (Exception e) {
            return false;
        }
    }

    String algorithm() {
        return "SHA1withRSA";
    }

    String encode(byte[] sign) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sign) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    byte[] decode(String sign) {
        byte[] bytes = new byte[sign.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(sign.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
