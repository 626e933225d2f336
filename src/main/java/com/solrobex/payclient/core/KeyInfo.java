/*
 * Mutable holder for one key entry's alias, creation date and Key, each null until set. Because
 * the class is package-private, only code in com.solrobex.payclient.core can use it.
 */
package com.solrobex.payclient.core;

import java.security.Key;

class KeyInfo {

    private String alias;
    private java.util.Date creationDate;
    private Key key;

    public KeyInfo() {}
    public String getAlias() {
        return alias;
    }
    public java.util.Date getCreationDate() {
        return creationDate;
    }
    public Key getKey() {
        return key;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public void setCreationDate(java.util.Date creationDate) {
        this.creationDate = creationDate;
    }
    public void setKey(Key key) {
        this.key = key;
    }
}
