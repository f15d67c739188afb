/*
 * Serializable pair of src and url strings with setters only and no getters.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class InitMaster implements Serializable {
	private static final long serialVersionUID = -2243960788716129405L;

	private String src;
	private String url;

	public void setSrc(String src) {
		this.src = src;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
