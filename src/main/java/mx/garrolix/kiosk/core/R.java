package mx.garrolix.kiosk.core;

public final class R {
    private R() {}
}
