package net.fabricmc.loader.api;

import com.fennera.stubs.StandInGame;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Stand-in for a mod loaded by Fabric.
 */
public final class ModContainer {
    private final String id;

    ModContainer(String id) {
        this.id = id;
    }

    public ModMetadata getMetadata() {
        return new ModMetadata(id);
    }

    /**
     * findPath ignores the id and searches the whole class path, unlike Fabric, which looks in
     * each mod's own roots.
     */
    public Optional<Path> findPath(String path) {
        return StandInGame.findResource(path);
    }
}
