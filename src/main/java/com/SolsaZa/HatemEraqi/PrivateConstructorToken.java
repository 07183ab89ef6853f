package com.SolsaZa.HatemEraqi;

/**
 * A marker object that only this package can create, through the constructor that takes a byte.
 */
public final class PrivateConstructorToken {
    private PrivateConstructorToken() {
    }

    /**
     * The byte value is ignored; any value gives the same empty object.
     */
    PrivateConstructorToken(byte unused) {
        this();
    }
}
