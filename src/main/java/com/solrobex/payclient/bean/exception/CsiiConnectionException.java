/*
 * CsiiException subtype with no state of its own; each constructor forwards to the matching
 * superclass constructor, which sets the error code.
 */
package com.solrobex.payclient.bean.exception;

@SuppressWarnings("serial")
public class CsiiConnectionException extends CsiiException {
public CsiiConnectionException() {
	super();
}
/**
 * @param code int
 */
public CsiiConnectionException(int code) {
	super(code);
}
/**
 * @param s java.lang.String
 */
public CsiiConnectionException(String s) {
	super(s);
}
}
