/*
 * Signs and verifies strings with entries from one shared JKS keystore, whose file, password and
 * aliases come from a resource bundle. Class loading reads bundle payclient and loads the keystore
 * named by its cafile entry. Each constructor repeats this, from payclient or from a bundle the
 * caller names, and replaces both the static bundle and the keystore, so the latest constructor
 * decides what every static method uses. Each static method reads alias_key or alias_paygate,
 * builds a fresh KeyStoreUtil or KeyStoreUtil_ABA around the keystore and delegates to it,
 * returning null or false if that wrapper cannot be built.
 */
package com.solrobex.payclient.core;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ResourceBundle;

public class MerchantSignVerify {
    /**
     * Shared by every static method and replaced by each constructor; it becomes null if a
     * constructor's KeyStore.getInstance call throws.
     */
    private static KeyStore keyStore = null;
    /**
     * Static initializers run in textual order, so this is set before the static block below reads
     * it; if no payclient bundle exists, getBundle throws MissingResourceException and class
     * initialization fails.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle("payclient");
    private String merchantPath;      //商户配置文件的资源名

    static {
        String cafile = rb.getString("cafile");
        String store_password = rb.getString("store_password");

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(cafile);
        }catch(FileNotFoundException e){
            System.err.println("Error in MerSignVerify CA File Not Found");
            e.printStackTrace();
        }
        char[] pass = null;
        if(store_password != null) {
             pass = store_password.toCharArray();
        }
        // try-with-resources accepts the null stream left by a missing file, and KeyStore.load
        // with a null stream initializes an empty store, so a missing file yields an empty
        // keystore instead of an error.
        try (InputStream stream = inputStream) {
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(stream,pass);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public MerchantSignVerify() {
        // This overwrites the shared static bundle, which also undoes any bundle chosen earlier
        // through the path constructor.
        rb = ResourceBundle.getBundle("payclient");
        String cafile = rb.getString("cafile");
        String store_password = rb.getString("store_password");

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(cafile);
        }catch(FileNotFoundException e){
            System.err.println("Error in MerSignVerify CA File Not Found");
            e.printStackTrace();
        }
        char[] pass = null;
        if(store_password != null) {
             pass = store_password.toCharArray();
        }
        KeyStore store = null;
        try (InputStream stream = inputStream) {
            store = KeyStore.getInstance("JKS");
            store.load(stream,pass);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Replaced only after load has run, so static callers never use a store still loading.
        keyStore = store;
    }
    
    public MerchantSignVerify(String PropertiesPath)  {
        merchantPath = PropertiesPath;
        // This repoints the static bundle at the caller's resource, so every static method takes
        // its alias and key_password from it until another constructor runs.
        rb = ResourceBundle.getBundle(merchantPath);
        String cafile = rb.getString("cafile");
        String store_password = rb.getString("store_password");

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(cafile);
        }catch(FileNotFoundException e){
            System.err.println("Error in MerSignVerify CA File Not Found");
            e.printStackTrace();
        }
        char[] pass = null;
        if(store_password != null) pass = store_password.toCharArray();
        KeyStore store = null;
        try (InputStream stream = inputStream) {
            store = KeyStore.getInstance("JKS");
            store.load(stream,pass);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Replaced only after load has run, so static callers never use a store still loading.
        keyStore = store;
    }


    /**
     * This method signs data.
     *
     * @param  data   The string data needs to be sign.
     * @return  signed data
     */
    public static  String merchantSignData(String data)  {
        // Both entries come from whichever bundle was installed last; a missing key throws
        // MissingResourceException out of this method, since the read happens outside the try.
        String alias_key = rb.getString("alias_key");
        String key_password = rb.getString("key_password");

        KeyStoreUtil ks = null;
        try {
           // A new wrapper is built on each call around the current shared keyStore; if its
           // constructor throws, null is returned in place of a signature.
           ks = new KeyStoreUtil(keyStore);
        }catch(Exception e)  {
            return null;
        }

        System.err.println("alias_key is !!!!!!!!!!!!!!" + alias_key);
        return ks.signDataRSA(alias_key,key_password,data);
    }

    /**
     * This method signs data for ABABank.
     *
     * @param  data   The string data needs to be sign.
     * @return  signed data
     */
    public static  String merchantSignData_ABA(String data)  {
        String alias_key = rb.getString("alias_key");
        String key_password = rb.getString("key_password");

        // This differs from merchantSignData only in wrapping the keystore with KeyStoreUtil_ABA.
        KeyStoreUtil_ABA ks = null;
        try {
           ks = new KeyStoreUtil_ABA(keyStore);
        }catch(Exception e)  {
            return null;
        }
        return ks.signDataRSA(alias_key,key_password,data);
    }

    
    /**
     * This method signs data.
     *
     * @param  data   The string data needs to be sign.
     * @return  signed data
     */
    public static  String getSignData(String data) {
        // Pairs the alias_paygate entry with the key_password entry and passes both, with the
        // data, to KeyStoreUtil_ABA.getSignData.
        String alias_key = rb.getString("alias_paygate");
        String key_password = rb.getString("key_password");

        KeyStoreUtil_ABA ks = null;
        try {
           ks = new KeyStoreUtil_ABA(keyStore);
        }catch(Exception e)  {
            return null;
        }
        return ks.getSignData(alias_key,key_password,data);
    }

    public static boolean merchantVerifyPayGate(String signMsg,String origMsg) {
        // Checks signMsg against origMsg using the alias_paygate entry; a false result covers both
        // a failed check and a wrapper that could not be built.
        String alias_key = rb.getString("alias_paygate");

        KeyStoreUtil ks = null;
        try {
            ks = new KeyStoreUtil(keyStore);
        }catch(Exception e)  {
            return false;
        }
        return ks.verifyDataRSA(alias_key,signMsg,origMsg);
    }

    /**
     * This method authenticates the signMsg from paygate
     *
     * @param  signMsg  signed data from paygate
     * @param  origMsg  original data before signed
     */
    public static boolean merchantVerifyPayGate_ABA(String signMsg,String origMsg)  {
        String alias_key = rb.getString("alias_paygate");

        KeyStoreUtil_ABA ks = null;
        try {
           ks = new KeyStoreUtil_ABA(keyStore);
        }catch(Exception e)  {
            return false;
        }
        return ks.verifyDataRSA(alias_key,signMsg,origMsg);
    }

    public static boolean merchantVerifySelf(String signMsg,String origMsg) {
        // Verifies against the same alias_key entry that merchantSignData signs with, and reads no
        // key password.
        String alias_key = rb.getString("alias_key");

        KeyStoreUtil ks = null;
        try {
            ks = new KeyStoreUtil(keyStore);
        }catch(Exception e)  {
            return false;
        }
        return ks.verifyDataRSA(alias_key,signMsg,origMsg);
    }

    public static boolean merchantVerifySelf_ABA(String signMsg,String origMsg)  {
        // Shares alias_key with merchantSignData_ABA, so this method checks that method's output.
        String alias_key = rb.getString("alias_key");

        KeyStoreUtil_ABA ks = null;
        try {
           ks = new KeyStoreUtil_ABA(keyStore);
        }catch(Exception e)  {
            return false;
        }
        return ks.verifyDataRSA(alias_key,signMsg,origMsg);
    }

    /**
     * The main program for the MerchantSignVerify class
     */
    public static void main(String args[])  {
        // Signs this sample with merchantSignData_ABA, checks it with merchantVerifySelf_ABA, and
        // prints all three values; a null signature prints as "null".
        String   ori="orderId=000760|seqNo=10825000073|merchantDate=2003-08-25|userId=yyb01";

        String   sign=MerchantSignVerify.merchantSignData_ABA(ori);
        boolean correct=MerchantSignVerify.merchantVerifySelf_ABA(sign,ori);
        System.out.println("ori="+ori);
        System.out.println("sign="+sign);
        System.out.println("correct="+correct);
    }
}
