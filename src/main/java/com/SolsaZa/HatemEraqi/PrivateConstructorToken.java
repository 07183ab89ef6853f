package com.SolsaZa.HatemEraqi;

/**
 * 只能在本包内通过带 byte 参数的构造器创建的标记对象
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
