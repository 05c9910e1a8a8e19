/*
 * Callback reporting a session with its connected and confirmed flags and any error.
 */
package com.brilazo.kiosklibrary;

public interface InitSesionCallback {
    public void sesionCallback(Sesion sesion, boolean connected, boolean confirmed, ErrorSesion e);
}
