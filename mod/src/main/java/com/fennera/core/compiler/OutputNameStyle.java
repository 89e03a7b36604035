/*
 * Output naming choices; CompilationRequest defaults to VERSIONED when given null.
 */
package com.fennera.core.compiler;

public enum OutputNameStyle {
    SIMPLE,
    VERSIONED
}
