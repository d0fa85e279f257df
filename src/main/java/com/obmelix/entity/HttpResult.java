/*
 * Wraps a request outcome: either a result object, or a success flag with an ErrorInfo. hasMore
 * starts true and changes only through setHasMore.
 */
package com.obmelix.entity;

public final class HttpResult {
	private boolean hasMore = true;
	private Object result;
	private boolean isSuccess = true;
	private ErrorInfo errorInfo;
	
	public HttpResult(Object result) {
		super();
		this.result = result;
	}
	
	public HttpResult(boolean isSuccess, ErrorInfo errorInfo) {
		super();
		this.isSuccess = isSuccess;
		this.errorInfo = errorInfo;
	}
	
	public boolean isHasMore() {
		return hasMore;
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}
	
	public boolean isSuccess() {
		return isSuccess;
	}

	public Object getResult() {
		return result;
	}

}
