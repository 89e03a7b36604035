/*
 * Each call makes new containers from StandInGame's map, while Fabric keeps one per mod.
 */
package net.fabricmc.loader.api;

import com.fennera.stubs.StandInGame;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

/**
 * Stand-in for Fabric Loader: answers from the stand-in game's state.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return StandInGame.gameDirectory();
    }

    public Path getConfigDir() {
        return StandInGame.configDirectory();
    }

    public Collection<ModContainer> getAllMods() {
        return StandInGame.modVersions().keySet().stream().map(ModContainer::new).toList();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return StandInGame.modVersions().containsKey(id) ? Optional.of(new ModContainer(id)) : Optional.empty();
    }
}
