/*
 * Signs a text message, sends it to a payment gateway over a client-authenticated SSL connection,
 * and checks the gateway's signed reply. Each constructor loads a resource bundle and reads the
 * JVM vendor, which sets the static provider choice. It then builds an SSL socket factory from the
 * bundle's JKS store, so the bundle must be loaded and the vendor read first. execute is the main
 * path: it normalizes and signs the input, sends the Base64- and URL-encoded message and
 * signature, checks the reply's flag and signature, and deserializes the decoded reply. The
 * remaining public methods sign, verify, parse or Base64-convert one value on their own.
 */
package com.solrobex.payclient.core;

import com.ecc.emp.data.DataElementSerializer;
import com.ecc.emp.data.KeyedCollection;
import com.solrobex.payclient.bean.exception.CsiiException;
import com.solrobex.payclient.bean.exception.CsiiHostException;
import com.solrobex.payclient.util.InputCheckTool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class PayclientInterfaceUtil {

    /**
     * Supplies cafile, store_password, key_password, khProxyip, khProxyport and khPaymentUrl.
     */
    private ResourceBundle rb;
    private String merchantPath = "";
    private HttpClient client = null;
    private PostMethod method = null;
    private javax.net.ssl.SSLSocketFactory sslSocketFactory;
    /**
     * Static, so a socket-factory failure in one instance stays visible to every instance.
     */
    private static boolean errFlag = false;
    private static String errMsg;
    /**
     * GBK is used for every string-to-byte step: Base64 input, URL encoding, request body and
     * response decoding.
     */
    private static String encoding = "GBK";

    private MerchantSignVerify merchant = null;
    // 0 = Sun JSSE, 1 = IBM JSSE2
    private static int iProviderType = 0;
    private static final String ibmJavaVmVendor = "IBM Corporation";
    private static final String sunJavaVmVendor = "Sun Microsystems Inc.";

    /**
     * Any vendor string other than the exact constant gives 0. The result goes into a static
     * field, so the latest call decides which provider getSocketFactory uses.
     */
    private static int getVendorType(){
        Properties tSysProperties = System.getProperties();
        String tJvmVendor = tSysProperties.getProperty("java.vm.vendor");
        if(tJvmVendor.equals(ibmJavaVmVendor)){
            iProviderType = 1;
        } else {
            iProviderType = 0;
        }
        return iProviderType;
    }

    @SuppressWarnings("deprecation")
		public PayclientInterfaceUtil() throws CsiiException {
	// The bundle is loaded before getSocketFactory because that method reads cafile,
	// store_password and key_password from it. Each instance keeps its own bundle.
	rb = ResourceBundle.getBundle("payclient");
	client = new HttpClient();
	getVendorType();
	// Must follow both the bundle load and getVendorType, since it reads rb and iProviderType.
	getSocketFactory();
	// merchantPath still holds its initial empty string here, so this constructor takes the
	// default branch.
	if(merchantPath.equals("")){
	    merchant = new MerchantSignVerify();
	} else {
	    merchant = new MerchantSignVerify(merchantPath);
	}
    }
    @SuppressWarnings("deprecation")
		public PayclientInterfaceUtil(String merchantPath) throws CsiiException {
	this.merchantPath = merchantPath;
	if(merchantPath.equals("")){
	    merchant = new MerchantSignVerify();
	} else {
	    merchant = new MerchantSignVerify(merchantPath);
	}
	// merchantPath doubles as the bundle base name here. An empty path selects the default
	// MerchantSignVerify and the payclient bundle.
	rb = ResourceBundle.getBundle(merchantPath.equals("") ? "payclient" : merchantPath);
	client = new HttpClient();
	getVendorType();
	getSocketFactory();
    }

    @SuppressWarnings("deprecation")
		private String getDataFromPayGate(String businessCode, String toOrig, String toUrl, KeyedCollection recv) throws CsiiException {
	// The signature is computed over the raw message, before any encoding is applied.
	String toSign = MerchantSignVerify.merchantSignData_ABA(toOrig);
	String fromOrig = null;
	String fromSign = null;
	String payFlag = null;
	String response = "";
	method = new PostMethod(toUrl);
	try {
	    // Encoding order is Base64, then URL encoding. A 100-byte message gives 136 Base64
	    // characters in two MIME lines (76 and 60). The line break and any '+', '/' or '=' then
	    // become percent escapes.
	    String toOrigData = Base64Encode(toOrig, encoding);
	    String toSignData = Base64Encode(toSign, encoding);
	    
	    toOrigData = URLEncoder.encode(toOrigData, encoding);
	    toSignData = URLEncoder.encode(toSignData, encoding);

	    method.addParameter("orig", toOrigData);
	    method.addParameter("sign", toSignData);
	    method.addParameter("businessCode", businessCode);
	    method.getParams().setContentCharset(encoding);
	    //方式一，直接用POST提交数据
	    client.executeMethod(method);
	    // If the post fails, the exception is only printed and response stays empty, so trouble
	    // surfaces in the parse step below.
	    response = new String(method.getResponseBody(), encoding);
	} catch (Exception e) {
		System.out.println("Exception:" + e);
	}finally{
	    // Runs on success and failure alike, so the connection is released either way.
	    method.releaseConnection();
	}
	try {
	    // The reply is split on CRLF into properties. A missing sign, orig or SDBPAYGATE key makes
	    // trim throw, and the catch below reports that as a parse error.
	    Properties res = InputCheckTool.parseStringToProperties(response,
		"\r\n");
	    fromSign = ((String) res.get("sign")).trim();
	    System.err.println(fromSign);
	    fromOrig = ((String) res.get("orig")).trim();
	    System.err.println(fromOrig);
	    // The prefix is added so the check compares against SDBPAYGATE=SDBPAYGATE. The flag
	    // exception thrown inside this try is caught by the same handler, so callers see the
	    // parse-error message in both cases.
	    payFlag = "SDBPAYGATE="
		    + ((String) res.get("SDBPAYGATE")).trim();
	    if (payFlag == null
		    || !payFlag.equals("SDBPAYGATE=SDBPAYGATE")) {
		throw new CsiiHostException("没有收到支付标志，支付网关返回异常");
	    }
	    
	    // Decoding reverses the send order: URL decoding first, then Base64.
	    fromSign=URLDecoder.decode(fromSign, encoding);
	    fromOrig=URLDecoder.decode(fromOrig, encoding);
	    
	    fromSign = Base64Decode(fromSign, encoding);
	    fromOrig = Base64Decode(fromOrig, encoding);
	} catch (Exception e) {
	    throw new CsiiHostException("解析返回数据异常");
	}
	boolean verify = MerchantSignVerify
		.merchantVerifyPayGate_ABA(fromSign, fromOrig);
	if (!verify) {
	    throw new CsiiException("客户端数据校验失败：fromSign=("
		    + fromSign + "), fromOrig=" + fromOrig);
	}
	try {
	    // A failure to record these fields is only printed and does not change the returned text.
	    recv.addDataField("toSign", toSign);// 发送的签名数据
	    recv.addDataField("toOrig", toOrig);// 发送的报文数据
	    recv.addDataField("fromSign", fromSign);// 支付网关返回的签名数据
	    recv.addDataField("fromOrig", fromOrig);// 支付网关返回的报文数据
	} catch (Exception e) {
		System.out.println("Exception:" + e);
	}
	return fromOrig;// 返回解码为可读报文的字符串
    }

    /**
     * Uses the same protocol as getDataFromPayGate, but writes the form body by hand. It sends
     * through PayclientHttpClient with the configured proxy and this instance's sslSocketFactory.
     */
    private String getDataFromPayGate2(String businessCode, String toOrig, String toUrl, KeyedCollection recv) throws Exception {
	String toSign = MerchantSignVerify.merchantSignData_ABA(toOrig);
	System.out.println("源数据：" + toOrig);
	System.out.println("签名数据：" + toSign);
	method = new PostMethod(toUrl);

	String toSignData = Base64Encode(toSign, encoding);
	String toOrigData = Base64Encode(toOrig, encoding);
	toSignData=URLEncoder.encode(toSignData, encoding);
	toOrigData=URLEncoder.encode(toOrigData, encoding);
	byte[] aOutputData = null;

	// businessCode goes into the body without URL encoding, unlike orig and sign.
	aOutputData = ("orig=" + toOrigData + "&sign=" + toSignData+"&businessCode="+businessCode).getBytes(encoding);

	// ResourceBundle.getString throws MissingResourceException for an absent key. These calls sit
	// outside the try, so that exception reaches the caller unchanged.
	String proxyip = rb.getString("khProxyip");
	String proxyport = rb.getString("khProxyport");
	byte[] out = null;
	try {
	    // Any send failure becomes one generic communication exception, and the original cause is
	    // not attached.
	    PayclientHttpClient payclientHttpClient = new PayclientHttpClient(
		    proxyip, proxyport, false, this.sslSocketFactory);
	    out = payclientHttpClient.sendData(toUrl, aOutputData);
	} catch (Exception e) {
	    throw new CsiiException("通信异常 ");
	}
	String fromOrig = null;
	String fromSign = null;
	String payFlag = null;
	String response = new String(out, encoding);
	try {
	    Properties res = InputCheckTool.parseStringToProperties(response,
		"\r\n");
	    fromSign = ((String) res.get("sign")).trim();
	    fromOrig = ((String) res.get("orig")).trim();
	    payFlag = "SDBPAYGATE="
		    + ((String) res.get("SDBPAYGATE")).trim();
	    if (payFlag == null
		    || !payFlag.equals("SDBPAYGATE=SDBPAYGATE")) {
		throw new CsiiHostException("没有收到支付标志，支付网关返回异常");
	    }
	    // 用base64解码
	    fromSign=URLDecoder.decode(fromSign, encoding);
	    fromOrig=URLDecoder.decode(fromOrig, encoding);
	    
	    fromSign = Base64Decode(fromSign, encoding);
	    fromOrig = Base64Decode(fromOrig, encoding);
	} catch (Exception e) {
	    throw new CsiiHostException("解析返回数据异常");
	}
	boolean verify = MerchantSignVerify
		.merchantVerifyPayGate_ABA(fromSign, fromOrig);
	if (!verify) {
	    throw new CsiiException("客户端数据校验失败：fromSign=("
		    + fromSign + "), fromOrig=" + fromOrig);
	}
	try {
	    recv.addDataField("toSign", toSign);// 发送的签名数据
	    recv.addDataField("toOrig", toOrig);// 发送的报文数据
	    recv.addDataField("fromSign", fromSign);// 支付网关返回的签名数据
	    recv.addDataField("fromOrig", fromOrig);// 支付网关返回的报文数据
	} catch (Exception e) {
	    System.out.println("Exception:" + e);
	}
	return fromOrig;// 返回解码为可读报文的字符串
    }

    /**
     * One JKS store serves both as the client key store and as the trust store. Failures never
     * throw; they set errFlag and errMsg and leave sslSocketFactory unchanged. Each instance keeps
     * its own factory.
     */
    private void getSocketFactory() {
	try {
	    // The same generator is later passed to sslContext.init as the context's randomness
	    // source.
	    SecureRandom secureRandom = new SecureRandom();
	    secureRandom.nextInt();
	    // 打开JKS格式证书私钥库
	    KeyStore merchantKeyStore;
	    merchantKeyStore = KeyStore.getInstance("JKS");
	    String keyStoreFile = rb.getString("cafile");
	    // try-with-resources closes the stream even when load throws, for example on a wrong store
	    // password.
	    try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
		merchantKeyStore.load(keyStoreStream, rb
			.getString("store_password").toCharArray());
	    }
	    SSLContext sslContext;
	    javax.net.ssl.KeyManagerFactory kmf;
	    javax.net.ssl.TrustManagerFactory tmf;
	    System.err.println("TrustManagerFactory==="
		    + javax.net.ssl.TrustManagerFactory.class.getName());
	    // Provider and algorithm names differ between the two JSSE branches. Both branches must
	    // yield a key manager and trust manager factory for the same store.
	    if(iProviderType == 1){
		 //用IBMJSSE2
		 sslContext = SSLContext.getInstance("TLS", "IBMJSSE2");
		 kmf = javax.net.ssl.KeyManagerFactory.getInstance("IbmX509");
		 tmf = javax.net.ssl.TrustManagerFactory.getInstance("IbmX509");
	    } else {
		 //用SunJSSE
		 sslContext = SSLContext.getInstance("TLS", "SunJSSE");
	    //生成默认KEYMANAGER工厂
		 kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
		 tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
	    }
	    
	    // The store acts as the trust store. The key manager unlocks private keys with
	    // key_password, which is read separately from store_password.
	    tmf.init(merchantKeyStore);
	    kmf.init(merchantKeyStore, rb.getString("key_password").toCharArray());
	    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), secureRandom);
	    sslSocketFactory = sslContext.getSocketFactory();
	} catch (KeyStoreException e) {
	    errFlag = true;
	    errMsg = "证书私钥容器异常";
	    e.printStackTrace();
	} catch (FileNotFoundException e) {
	    errFlag = true;
	    errMsg = "证书私钥容器不存在";
	    e.printStackTrace();
	} catch (java.security.cert.CertificateException e) {
	    errFlag = true;
	    errMsg = "证书私钥容器密码错误";
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    errFlag = true;
	    errMsg = "无此算法";
	    e.printStackTrace();
	} catch (UnrecoverableKeyException e) {
	    errFlag = true;
	    errMsg = "不可恢复私钥或私钥密码错";
	    e.printStackTrace();
	} catch (Exception e) {
	    errFlag = true;
	    errMsg = "无法生成SSL连接";
	    e.printStackTrace();
	}
    }

    /**
     * Logs and trims the configured value, so surrounding spaces in the properties file do not end
     * up in the URL.
     */
    private String getUrlFromRS(String key) throws CsiiException {
	String url = rb.getString(key);

	if (url == null)
	    throw new CsiiException("请在payclient.properties文件设置" + key);

	System.err.println(key + " = " + url);
	return url.trim();
    }

    public KeyedCollection execute(KeyedCollection input, String businessCode) throws Exception {
	KeyedCollection recv = new KeyedCollection();// 应答数据
	// A khPaymentUrl ending in /gate/ with business code Q1 yields .../gate/Q1.pay.
	String toUrl = getUrlFromRS("khPaymentUrl")+businessCode+".pay";

	// Newlines and tabs are removed from the serialized input, so the signed text is exactly the
	// sent text. getSignData applies the same normalization.
	String outputString = getDataFromPayGate2(businessCode, input.toString().replace("\n", "").replace("\t", ""), toUrl, recv);

	KeyedCollection output = new KeyedCollection();
	try {
	    // Any failure here, including a reply that does not deserialize, becomes a single parse
	    // exception. On success, the four signed values are added next to the reply's own fields.
	    output = (KeyedCollection) DataElementSerializer
		    .serializeFrom(outputString);
	    output.setName("output");

	    output.put("sendSign", recv.getDataValue("toSign")); //发送的签名数据
	    output.put("sendOrig", recv.getDataValue("toOrig")); //发送的报文数据
	    output.put("orig", recv.getDataValue("fromOrig")); //支付网关返回的报文数据
	    output.put("sign", recv.getDataValue("fromSign")); //支付网关返回的签名数据
	    
	} catch (Exception e1) {
	    throw new CsiiException("返回报文解析失败！");
	}
	return output;
    }
    
    /**
     * Returns the unencoded orig and sign so the caller can send them itself. Any signing failure
     * is rethrown as a plain Exception without its cause.
     */
    public KeyedCollection getSignData(KeyedCollection input) throws Exception {
	String origData = "";
	String signData = "";
	KeyedCollection output = new KeyedCollection();
	try {
	    //把所有tab键和回车去掉
	    origData = input.toString().replace("\n", "").replace("\t", "");
	    signData = MerchantSignVerify.merchantSignData_ABA(origData);
	    
	    output.put("orig", origData);
	    output.put("sign", signData);
	} catch (Exception e1) {
	    throw new Exception("签名失败！");
	}
	return output;
    }
    
    /**
     * Uses MerchantSignVerify.getSignData rather than the signer used by execute.
     */
    public String getSignData(String data) throws Exception {
	String signData = "";
	try {
	    signData = MerchantSignVerify.getSignData(data);
	} catch (Exception e1) {
	    throw new Exception("签名失败！");
	}
	return signData;
    }
    
    public KeyedCollection parseOrigData(String origData) throws Exception {
	KeyedCollection output = new KeyedCollection();
	try {
	    output = (KeyedCollection) DataElementSerializer
		    .serializeFrom(origData);
	} catch (Exception e1) {
	    throw new Exception("源数据解析异常！");
	}
	return output;
    }
    
    /**
     * The mismatch exception thrown inside the try is caught by the empty handler. A failed check
     * therefore shows up only as a false return value, and errors inside the verifier also give
     * false.
     */
    public boolean verifyData(String signData, String origData) throws Exception {
	boolean verify = false;
	try {
	    verify = MerchantSignVerify
		    .merchantVerifyPayGate_ABA(signData, origData);
	    if (!verify) {
		throw new CsiiException("客户端数据校验失败：fromSign=(" + signData
			+ "), fromOrig=" + origData);
	    }
	} catch (Exception e) {

	}
	return verify;
    }

    /**
     * A null param throws NullPointerException from getBytes, which this method does not catch.
     */
    public static String Base64Encode(String param, String code) throws Exception {
	byte bytes[] = null;
	try {
	    bytes = param.getBytes(code);
	} catch (UnsupportedEncodingException e) {
	    throw new CsiiException("base64编码出错!");
	}
	// The MIME encoder wraps its output into lines of 76 characters, which holds 57 input bytes per
	// line.
	String base64 = java.util.Base64.getMimeEncoder().encodeToString(bytes);
	return base64;
    }
    
    /**
     * The MIME decoder skips line separators, so wrapped output from Base64Encode decodes
     * correctly. For example, "QUJD" yields the bytes of "ABC". Malformed input or padding raises
     * IllegalArgumentException, which is rethrown as CsiiException.
     */
    public static String Base64Decode(String base64, String code) throws Exception {
	byte[] bytes = null;
	try {
	    bytes = java.util.Base64.getMimeDecoder().decode(base64);
	} catch (IllegalArgumentException e) {
	    throw new CsiiException("base64解码出错!");
	}
	String param = "";
	try {
	    param = new String(bytes, code);
	} catch (UnsupportedEncodingException e) {
	    throw new CsiiException("base64解码出错!");
	}
	return param;
    }

}
