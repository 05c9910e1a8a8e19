package com.brilazo.qr;

/**
 * La mateixa pantalla d'escaneig, oberta des del flux de compartir.
 */
public class CameraTestActivityShare extends CameraTestActivity {
}
