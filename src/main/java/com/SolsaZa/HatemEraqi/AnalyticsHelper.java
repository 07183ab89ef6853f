/*
 * Holds one static init hook whose body is empty.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Where analytics would be started; the app sends no analytics, so there is nothing to start.
 */
final class AnalyticsHelper {

    static void init() {
    }
}
