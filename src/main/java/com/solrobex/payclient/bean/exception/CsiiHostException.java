/*
 * CsiiException subtype that adds nothing; its constructors forward unchanged, so new
 * CsiiHostException(7) has error code "7".
 */
package com.solrobex.payclient.bean.exception;

@SuppressWarnings("serial")
public class CsiiHostException extends CsiiException {
public CsiiHostException() {
	super();
}
/**
 * @param code int
 */
public CsiiHostException(int code) {
	super(code);
}
/**
 * @param s java.lang.String
 */
public CsiiHostException(String s) {
	super(s);
}
}
