/*
 * Serializable carrier pairing the request and response details of one HTTP exchange with an
 * optional exception text.
 */
package org.melvilia.core.message;

import java.io.Serializable;

/**
 * 返回对象信息
 * </p>
 *
 */
public class HttpMessage implements Serializable{

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = -6045651960572197061L;

	/**
	 * 请求信息
	 */
	private HttpRequestMessage requestMessage = new HttpRequestMessage();
	/**
	 * 响应信息
	 */
	private HttpResponseMessage responseMessage = new HttpResponseMessage();

	/**
	 * Holds exception text, not an Exception object; null until set.
	 */
	private String exception;

	/**
	 * Request and response start as fresh empty objects, so these getters return non-null unless a
	 * setter was given null.
	 */
	public HttpRequestMessage getRequestMessage() {
		return requestMessage;
	}

	public void setRequestMessage(HttpRequestMessage requestMessage) {
		this.requestMessage = requestMessage;
	}

	public HttpResponseMessage getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(HttpResponseMessage responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	@Override
	public String toString() {
		return "ResultMessage [requestMessage=" + requestMessage + ", responseMessage=" + responseMessage
				+ ", exception=" + exception + "]";
	}

}
