/*
 * Checked exception that pairs an ERRORS code with its message, so callers can branch on getError
 * instead of parsing text.
 */
package com.zenronix.dcfile.exception;

/**
 * DCFile服务的异常，记录错误类型及错误信息
 */
public class DCFileException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 错误类型 */
	private final ERRORS error;

	public DCFileException(ERRORS error, String message) {
		super(message);
		this.error = error;
	}

	public ERRORS getError() {
		return error;
	}

	@Override
	public String toString() {
		return "DCFileException [" + error + "] " + getMessage();
	}
}
