package net.fabricmc.loader.api.metadata;

import com.fennera.stubs.StandInGame;
import net.fabricmc.loader.api.Version;

/**
 * Stand-in for a Fabric mod's metadata.
 */
public final class ModMetadata {
    private final String id;

    public ModMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return new Version(StandInGame.modVersions().get(id));
    }
}
