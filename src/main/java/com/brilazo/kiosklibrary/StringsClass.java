/*
 * Holds the library's user-facing Spanish error messages as static strings, grouped by the
 * operation they report: session handling, checking selected files, and sending files.
 */
package com.brilazo.kiosklibrary;

public class StringsClass {

    /**
     * Session messages cover a general start failure, an already started session, no confirmation
     * at the kiosk, communication errors, cancel and close failures, no active session and a lost
     * kiosk connection.
     */
    static String kiosk_library_session_error0 =    "Error general iniciando sesión";
    static String kiosk_library_session_error1 =    "Sesión ya iniciada";
    static String kiosk_library_session_error2 =    "Sesión no confirmada por el usuario en el Kiosk";
    static String kiosk_library_session_error3 =    "Se ha producido un error en la comunicación";
    static String kiosk_library_session_error4 =    "Error al cancelar sesión";
    static String kiosk_library_session_error5 =    "Error al cerrar sesión";
    static String kiosk_library_session_error6 =    "No se encuentra una sesión activa";
    static String kiosk_library_session_error7 =    "Se ha perdido la conexión con Kiosk, puede que la sesión se haya cancelado desde el Kiosk";

    /**
     * File-check messages cover no active session, a missing file list, a file that is too large,
     * too many files for one transfer and a type the session does not allow.
     */
    static String kiosk_library_checkfiles_error0 = "No se encuentra una sesión activa";
    static String kiosk_library_checkfiles_error1 = "No se ha enviado el listado de ficheros a enviar";
    static String kiosk_library_checkfiles_error2 = "Algun fichero de la selección es demasiado grande";
    static String kiosk_library_checkfiles_error3 = "Ha seleccionado más ficheros de los que se pueden enviar en una transferencia";
    static String kiosk_library_checkfiles_error4 = "El tipo de fichero a enviar no está permitido por la sesión";

    /**
     * Sender messages cover general, missing-list, empty-list, transfer start and end failures,
     * cancellation from the device and a sender not started.
     */
    static String kiosk_library_enviador_error0 = "Error general enviando ficheros";
    static String kiosk_library_enviador_error1 = "No se ha enviado el listado de ficheros a enviar";
    static String kiosk_library_enviador_error2 = "No se ha enviado ningun fichero a enviar";
    static String kiosk_library_enviador_error3 = "Error al iniciar la transferencia";
    static String kiosk_library_enviador_error4 = "Operación no completada al ser cancelado el envio desde el dispositivo";
    static String kiosk_library_enviador_error5 = "Error al finalizar la transferencia de archivos";
    static String kiosk_library_enviador_error6 = "El enviador de ficheros no se ha iniciado correctamente";
}
