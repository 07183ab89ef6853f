package com.SolsaZa.HatemEraqi;

/**
 * A marker object that only this package can create, through the constructor that takes a byte.
 */
public final class PrivateConstructorTokenB {
    private PrivateConstructorTokenB() {
    }

    PrivateConstructorTokenB(byte unused) {
        this();
    }
}
