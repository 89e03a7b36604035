package net.neoforged.neoforgespi.language;

import com.fennera.stubs.StandInGame;

import java.nio.file.Path;

/**
 * Stand-in for a NeoForge mod's information, read from the stand-in game's loaded mods.
 */
public final class IModInfo {
    private final String modId;

    public IModInfo(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        // NeoForge returns an ArtifactVersion here, not a String.
        return StandInGame.modVersions().get(modId);
    }

    public ModFile getOwningFile() {
        return new ModFile();
    }

    /**
     * The mod's file, whose resources the stand-in game finds through the class path.
     */
    public static final class ModFile {
        public ModFile getFile() {
            return this;
        }

        public Path findResource(String path) {
            return StandInGame.findResource(path).orElse(null);
        }
    }
}
