/*
 * A checked exception that carries only a message, used by the card channel and load API calls.
 */
package com.soldavan.cardsdk;

/**
 * SDK业务异常
 */
public class MyException extends Exception {
	private static final long serialVersionUID = 1L;

	public MyException(String message) {
		super(message);
	}
}
