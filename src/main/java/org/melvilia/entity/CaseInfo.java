/*
 * Serializable bean holding one Long id, which stays null until setId is called.
 */
package org.melvilia.entity;

import java.io.Serializable;

/**
 * 用例信息
 */
public class CaseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** id. */
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
