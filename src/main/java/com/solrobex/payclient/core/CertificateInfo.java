package com.solrobex.payclient.core;

/**
 * Holds one keystore entry's alias, certificate, chain and creation date. Getters are
 * package-private, so only com.solrobex.payclient.core reads them. The chain array is stored as given,
 * not copied.
 */
class CertificateInfo {
    private String alias;
    private java.security.cert.Certificate certificate;
    private java.security.cert.Certificate[] certificateChain;
    private java.util.Date creationDate;

    public CertificateInfo() {}

    String getAlias() {
        return alias;
    }

    java.security.cert.Certificate getCertificate() {
        return certificate;
    }

    java.security.cert.Certificate[] getCertificateChain() {
        return certificateChain;
    }

    java.util.Date getCreationDate() {
        return creationDate;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCertificate(java.security.cert.Certificate certificate) {
        this.certificate = certificate;
    }

    public void setCertificateChain(java.security.cert.Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public void setCreationDate(java.util.Date creationDate) {
        this.creationDate = creationDate;
    }
}
