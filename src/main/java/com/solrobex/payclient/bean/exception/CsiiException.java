/*
 * Checked exception that carries a string error code equal to its message, plus a relative string
 * that callers set.
 */
package com.solrobex.payclient.bean.exception;

@SuppressWarnings("serial")
public class CsiiException extends Exception {
	private String errorCode = "";
    private String relative;

public CsiiException() {
	super();
}

/**
 * @param code int
 */
public CsiiException(int code) {
    // An int code becomes its decimal text, so 5001 yields error code and message "5001".
    this(Integer.toString(code));
}

/**
 * @param s java.lang.String
 */
public CsiiException(String s) {
    super(s);
	errorCode = s;
}
/**
 * 取回此异常对象相对应的error code.
 * @return java.lang.String
 */
public java.lang.String getErrorCode() {
	return errorCode;
}
      
public String getRelative() {
    return this.relative;
}

public void setRelative(String relative) {
    this.relative = relative;
}
}
