/*
 * Holds one package-wide PrivateConstructorTokenB, created once when this class initializes.
 */
package com.SolsaZa.HatemEraqi;

final class TokenHolderB {
    public static final PrivateConstructorTokenB token = new PrivateConstructorTokenB((byte) 0);
}
