/*
 * Checks that the exporter copies exactly five workspace folders, replaces what the target held,
 * and counts the copied files. It also checks that refused exports throw IllegalArgumentException
 * and leave both folders untouched.
 */
package com.fennera.core.compiler;

import com.fennera.TestFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseAssetsExporterTest {
    @TempDir
    Path workspace;
    @TempDir
    Path target;

    @Test
    void copiesTheFiveBaseFoldersAndCountsTheFiles() throws IOException {
        // One file per folder; textures/minecraft shows that a nested path keeps its structure in
        // the target.
        for (String folder : new String[]{"config", "static_assets", "textures/minecraft", "packs_imgs", "raw_textures"}) {
            TestFiles.write(workspace.resolve(folder).resolve("file.txt"), folder);
        }
        // notes is outside the five folders, so it must not reach the target or the count.
        TestFiles.write(workspace.resolve("notes/file.txt"), "not a base folder");
        // A file already in the target's config folder must be gone afterwards, because the folder
        // is replaced rather than merged.
        TestFiles.write(target.resolve("config/old.txt"), "replaced");

        // 5 means one file per base folder, with the notes file not counted.
        assertEquals(5, new BaseAssetsExporter().export(workspace, target, null));
        assertEquals("textures/minecraft", Files.readString(target.resolve("textures/minecraft/file.txt")));
        assertFalse(Files.exists(target.resolve("config/old.txt")));
        assertFalse(Files.exists(target.resolve("notes")));
    }

    @Test
    void refusesAnOverlappingTargetOrAnIncompleteWorkspace() throws IOException {
        TestFiles.write(workspace.resolve("config/file.txt"), "config");
        TestFiles.write(target.resolve("kept.txt"), "kept");
        BaseAssetsExporter exporter = new BaseAssetsExporter();

        // At this point the workspace holds only config.
        assertThrows(IllegalArgumentException.class, () -> exporter.export(workspace, target, null));
        Files.createDirectories(workspace.resolve("textures"));
        // Once textures exists, the target named here lies inside the workspace itself.
        assertThrows(IllegalArgumentException.class, () -> exporter.export(workspace, workspace.resolve("export"), null));

        // Neither refused call left anything behind: the export folder was never created and the
        // target still holds only kept.txt.
        assertFalse(Files.exists(workspace.resolve("export")));
        try (var files = Files.list(target)) {
            assertEquals(1, files.count());
        }
        assertTrue(Files.exists(target.resolve("kept.txt")));
    }
}
