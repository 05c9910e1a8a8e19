package com.brilazo.kiosklibrary;

// The kiosk library's error value: a numeric type and the message the screens show.
public class ErrorSesion {

	int errorType;
	String messageError;

	public ErrorSesion(int errorType, String messageError) {
		this.errorType = errorType;
		this.messageError = messageError;
	}

	public int getErrorType() {
		return errorType;
	}

	public String getMessageError() {
		return messageError;
	}
}
