/*
 * Wraps the HttpMessage of one executed case; the parameter tests store these by case name so that
 * later text can draw values from earlier requests and responses.
 */
package org.melvilia.core.message;

import java.io.Serializable;

/**
 * 用例执行结果
 * </p>
 *
 */
public class ResultMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 用例的请求与响应
	 */
	private HttpMessage httpMessage;

	public HttpMessage getHttpMessage() {
		return httpMessage;
	}

	public void setHttpMessage(HttpMessage httpMessage) {
		this.httpMessage = httpMessage;
	}

}
