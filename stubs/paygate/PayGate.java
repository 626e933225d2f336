/*
 * Stand-in for the bank's payment gateway, which can't be had here. Plain JDK: an HTTPS server on
 * localhost at khPaymentUrl's port, reading the same payclient bundle and keystore as the client.
 * It presents the alias_paygate certificate, asks for the client's certificate and trusts the
 * keystore's. A POST to <khPaymentUrl path><businessCode>.pay has its sign checked over its orig
 * against the alias_key certificate (SHA256withRSA, Base64 text); on a good signature it answers
 * orig (the request's collection with businessCode added), sign (by the alias_paygate key) and
 * SDBPAYGATE=SDBPAYGATE, on a bad one an empty body.
 */
package paygate;

import com.ecc.emp.data.DataElementSerializer;
import com.ecc.emp.data.KeyedCollection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class PayGate {
    private static final String ENCODING = "GBK";
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        System.out.println("支付网关替身已启动：" + start());
    }

    public static String start() throws Exception {
        ResourceBundle rb = ResourceBundle.getBundle("payclient");
        char[] keyPassword = rb.getString("key_password").toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(rb.getString("cafile"));
        store.load(in, rb.getString("store_password").toCharArray());
        in.close();
        String alias = rb.getString("alias_paygate");
        final PrivateKey key = (PrivateKey) store.getKey(alias, keyPassword);
        final Certificate merchant = store.getCertificate(rb.getString("alias_key"));

        KeyStore serverStore = KeyStore.getInstance("JKS");
        serverStore.load(null, null);
        serverStore.setKeyEntry(alias, key, keyPassword, store.getCertificateChain(alias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(serverStore, keyPassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(store);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        URL url = new URL(rb.getString("khPaymentUrl"));
        final String path = url.getPath();
        server = HttpsServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext(path, exchange -> answer(exchange, path, merchant, key));
        server.start();
        return url.toString();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String path, Certificate merchant, PrivateKey key) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String businessCode = form.get("businessCode");
        if (!exchange.getRequestMethod().equals("POST")
                || !exchange.getRequestURI().getPath().equals(path + businessCode + ".pay")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String reply = "";
        try {
            String orig = decode(form.get("orig"));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(merchant);
            verifier.update(orig.getBytes(ENCODING));
            if (verifier.verify(Base64.getDecoder().decode(decode(form.get("sign"))))) {
                KeyedCollection collection = DataElementSerializer.serializeFrom(orig);
                collection.addDataField("businessCode", businessCode);
                String answer = collection.toString();
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(key);
                signer.update(answer.getBytes(ENCODING));
                String sign = Base64.getEncoder().encodeToString(signer.sign());
                reply = "orig=" + encode(answer) + "\r\nsign=" + encode(sign) + "\r\nSDBPAYGATE=SDBPAYGATE\r\n";
            }
        } catch (Exception e) {
            System.err.println("支付网关替身：请求验签失败 " + e);
        }
        byte[] body = reply.getBytes(ENCODING);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body.toByteArray(), ENCODING).split("&")) {
            int index = pair.indexOf('=');
            if (index >= 0) {
                form.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), ENCODING));
            }
        }
        return form;
    }

    /** A form field's Base64 text back to the GBK text it holds. */
    private static String decode(String base64) throws IOException {
        return new String(Base64.getMimeDecoder().decode(base64), ENCODING);
    }

    /** GBK text to MIME Base64, URL-encoded, as the client decodes it. */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(Base64.getMimeEncoder().encodeToString(text.getBytes(ENCODING)), ENCODING);
    }
}
