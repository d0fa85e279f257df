/*
 * Holds an error number and message, both fixed at construction since there are no setters.
 */
package com.obmelix.entity;

public final class ErrorInfo {
	private String errNo;
	private String errInfo;
	
	public ErrorInfo(String errNo, String errInfo) {
		super();
		this.errNo = errNo;
		this.errInfo = errInfo;
	}
	
	public String getErrNo() {
		return errNo;
	}
	
	public String getErrInfo() {
		return errInfo;
	}

}
