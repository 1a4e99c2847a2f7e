/*
 * Serializable record of one received response: the numeric status code, the full status line such
 * as 'HTTP/1.1 200 OK', headers as a JSON string, and body text. The code is a primitive and reads
 * 0 until it is set; the other fields default to null, and the tests expect the body to stay null
 * for a 204 reply.
 */
package org.melvilia.core.message;

import java.io.Serializable;

/**
 * 响应信息
 * </p>
 *
 */
public class HttpResponseMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 状态码
	 */
	private int code;
	/**
	 * 状态行
	 */
	private String status;
	/**
	 * 响应头(JSON)
	 */
	private String header;
	/**
	 * 响应体
	 */
	private String body;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "HttpResponseMessage [code=" + code + ", status=" + status + ", header=" + header
				+ ", body=" + body + "]";
	}

}
