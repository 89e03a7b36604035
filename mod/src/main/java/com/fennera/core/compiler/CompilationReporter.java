/*
 * Single-method callback for progress text; NONE discards every message.
 */
package com.fennera.core.compiler;

@FunctionalInterface
public interface CompilationReporter {
    CompilationReporter NONE = message -> {};

    void report(String message);
}
