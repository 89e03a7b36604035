package com.fennera.core.compiler;

import java.nio.file.Path;
import java.util.List;

/**
 * Complete input required for one compilation execution.
 *
 * @param workspaceDirectory directory containing config and textures.
 * @param outputDirectory root directory where the output will be written.
 * @param excludedMods mod namespaces that should be skipped.
 * @param selectedVersions Minecraft versions selected for compilation.
 */
public record CompilationRequest(
        Path workspaceDirectory,
        Path outputDirectory,
        List<String> excludedMods,
        List<String> selectedVersions,
        String textureVersion,
        ExportMode exportMode,
        boolean enableRespackopts,
        OutputNameStyle outputNameStyle
) {
    /**
     * Requires both paths; null lists become empty immutable lists and other lists are copied
     * defensively.
     */
    public CompilationRequest {
        if (workspaceDirectory == null) throw new IllegalArgumentException("Workspace directory is required");
        if (outputDirectory == null) throw new IllegalArgumentException("Output directory is required");
        excludedMods = excludedMods == null ? List.of() : List.copyOf(excludedMods);
        selectedVersions = selectedVersions == null ? List.of() : List.copyOf(selectedVersions);
        // A null or blank texture version becomes "3.0"; other values are trimmed.
        textureVersion = textureVersion == null || textureVersion.isBlank() ? "3.0" : textureVersion.trim();
        // Null enum choices default to ZIP output and VERSIONED names.
        exportMode = exportMode == null ? ExportMode.ZIP : exportMode;
        outputNameStyle = outputNameStyle == null ? OutputNameStyle.VERSIONED : outputNameStyle;
    }
}
