/*
 * Plain constants with no fields or methods of their own.
 */
package com.SolsaZa.HatemEraqi;

/**
 * The state of a playlist file read or write, or of an expansion.
 */
enum TaskState {
    PENDING, RUNNING, CANCELLED, FAILED, FINISHED
}
