/*
 * Checked error that the dispatcher catches, logs and answers by forwarding to the error page.
 */
package org.qualaro.mvc.entity;

public class YockMvcException extends Exception {

	private static final long serialVersionUID = -2773474640930625362L;

	public YockMvcException(String message) {
		super(message);
	}

}
