/*
 * Holds one package-wide PrivateConstructorToken, created once when this class initializes.
 */
package com.SolsaZa.HatemEraqi;

final class TokenHolder {
    public static final PrivateConstructorToken token = new PrivateConstructorToken((byte) 0);
}
