/*
 * Output export choices; CompilationRequest defaults to ZIP when given null.
 */
package com.fennera.core.compiler;

public enum ExportMode {
    ZIP,
    FOLDER
}
