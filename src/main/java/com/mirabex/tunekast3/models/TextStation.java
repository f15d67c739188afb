/*
 * Holds a code and a message as strings; the code is only written here, the message written and
 * read.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class TextStation implements Serializable {
	private static final long serialVersionUID = 6164885297437011528L;

	private String code;
	private String message;

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
