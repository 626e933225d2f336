/*
 * Each call opens one connection, through an HTTP proxy when useProxy is set, POSTs the bytes as a
 * form and reads the whole reply into memory. Failures map by stage: setup and connect faults
 * become CsiiConnectionException, a status other than 200 becomes CsiiHostException with the code,
 * and a read timeout becomes CsiiReceiveTimeoutException. After the send stage the connection is
 * disconnected whatever the outcome.
 */
package com.solrobex.payclient.core;

import com.solrobex.payclient.bean.exception.CsiiConnectionException;
import com.solrobex.payclient.bean.exception.CsiiException;
import com.solrobex.payclient.bean.exception.CsiiHostException;
import com.solrobex.payclient.bean.exception.CsiiReceiveTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * POSTs form data to the gateway and returns the reply body. On https the given factory supplies
 * the client certificate and the trusted certificates.
 */
public class PayclientHttpClient {
    /**
     * Milliseconds, used for both the connect and the read limit, so a call can wait a minute to
     * connect and then up to a minute for each read.
     */
    private static final int TIMEOUT = 60000;
    private String proxyIp;
    private String proxyPort;
    /**
     * proxyIp and proxyPort are read only when this is true; the port is parsed on every call, so
     * a non-numeric port throws NumberFormatException from sendData, not from the constructor.
     */
    private boolean useProxy;
    private SSLSocketFactory sslSocketFactory;

    public PayclientHttpClient(String proxyIp, String proxyPort, boolean useProxy, SSLSocketFactory sslSocketFactory) {
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
        this.useProxy = useProxy;
        this.sslSocketFactory = sslSocketFactory;
    }

    public byte[] sendData(String url, byte[] data) throws CsiiException {
        HttpURLConnection connection;
        try {
            URL target = new URL(url);
            if (useProxy) {
                connection = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxyIp, Integer.parseInt(proxyPort))));
            } else {
                connection = (HttpURLConnection) target.openConnection();
            }
            // The factory is set only on https URLs; a plain http URL never uses it.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // On https the TLS handshake, with the client certificate, happens here, so a refused
            // or unreachable gateway and a connect timeout both end in the catch below.
            connection.connect();
        } catch (IOException e) {
            throw new CsiiConnectionException("无法连接支付网关：" + e);
        }
        try {
            // Closing the stream before asking for the status sends the whole body first.
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int status = connection.getResponseCode();
            // Any status other than 200, including redirects and 204, is refused.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CsiiHostException(status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (SocketTimeoutException e) {
            throw new CsiiReceiveTimeoutException("接收支付网关应答超时");
        } catch (IOException e) {
            throw new CsiiConnectionException("与支付网关通信异常：" + e);
        } finally {
            connection.disconnect();
        }
    }
}
