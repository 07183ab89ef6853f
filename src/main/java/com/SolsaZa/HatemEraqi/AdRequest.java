package com.SolsaZa.HatemEraqi;

/**
 * What a network is asked to show in a group; the app asks for nothing in particular.
 */
public final class AdRequest {
}
