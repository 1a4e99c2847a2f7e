/*
 * Serializable bean with a single Long id; setId accepts null and getId returns it unchanged.
 */
package org.melvilia.entity;

import java.io.Serializable;

/**
 * 前置case的db步骤
 */
public class PreStepDb implements Serializable {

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
