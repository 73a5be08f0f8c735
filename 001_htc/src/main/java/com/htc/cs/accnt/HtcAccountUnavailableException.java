/*
 * An AuthenticationException subtype with no state of its own; its four constructors pass an
 * optional message and cause straight to the superclass.
 */
package com.htc.cs.accnt;

public class HtcAccountUnavailableException extends AuthenticationException {
	private static final long serialVersionUID = 7455568994958920943L;

	public HtcAccountUnavailableException() {
		super();
	}

	public HtcAccountUnavailableException(String detailMessage) {
		super(detailMessage);
	}

	public HtcAccountUnavailableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HtcAccountUnavailableException(Throwable throwable) {
		super(throwable);
	}

}
