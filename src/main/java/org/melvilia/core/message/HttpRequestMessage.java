/*
 * Serializable record of one sent request: its URI, method, protocol version, headers as a JSON
 * string, and body text. The request tests read it back after sending; for example, a GET records
 * URI base+'/get?q=1', method GET, version HTTP/1.1 and a null body. Every field starts null and
 * stays null until its setter is called.
 */
package org.melvilia.core.message;

import java.io.Serializable;

/**
 * 请求信息
 * </p>
 *
 */
public class HttpRequestMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 请求地址
	 */
	private String uri;
	/**
	 * 请求方法
	 */
	private String method;
	/**
	 * 协议版本
	 */
	private String httpVersion;
	/**
	 * 请求头(JSON)
	 */
	private String header;
	/**
	 * 请求体
	 */
	private String body;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getHttpVersion() {
		return httpVersion;
	}

	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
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
		// Includes the full body and header text, so the string can be long.
		return "HttpRequestMessage [uri=" + uri + ", method=" + method + ", httpVersion=" + httpVersion
				+ ", header=" + header + ", body=" + body + "]";
	}

}
