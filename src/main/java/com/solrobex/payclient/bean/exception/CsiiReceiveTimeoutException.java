/*
 * CsiiException subtype with no fields or methods of its own; all three constructors forward their
 * argument to the superclass.
 */
package com.solrobex.payclient.bean.exception;

@SuppressWarnings("serial")
public class CsiiReceiveTimeoutException extends CsiiException {
public CsiiReceiveTimeoutException() {
	super();
}
public CsiiReceiveTimeoutException(int code) {
	super(code);
}
public CsiiReceiveTimeoutException(String s) {
	super(s);
}
}
