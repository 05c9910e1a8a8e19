/*
 * Reports a session's initialization and confirmation state, with an error.
 */
package com.brilazo.kiosklibrary;

public interface SesionStatesCallback {
	void sesionState(boolean initialized, boolean confirmed, ErrorSesion error);
}
