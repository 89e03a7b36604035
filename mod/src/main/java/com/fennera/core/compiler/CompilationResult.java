package com.fennera.core.compiler;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * Summary produced by a compilation execution.
 *
 * @param generatedPacks generated resource packs.
 * @param duration execution time.
 */
public record CompilationResult(List<Path> generatedPacks, Duration duration) {
    /**
     * Copies into an immutable list; a null list or a null element throws.
     */
    public CompilationResult {
        generatedPacks = List.copyOf(generatedPacks);
    }
}
