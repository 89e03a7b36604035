/*
 * Each call builds new objects from StandInGame's map, while NeoForge returns the ones it holds.
 */
package net.neoforged.fml;

import com.fennera.stubs.StandInGame;
import net.neoforged.neoforgespi.language.IModInfo;

import java.util.List;
import java.util.Optional;

/**
 * Stand-in for NeoForge's mod list: answers from the stand-in game's loaded mods.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return StandInGame.modVersions().keySet().stream().map(IModInfo::new).toList();
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return StandInGame.modVersions().containsKey(modId)
                ? Optional.of(new ModContainer(new IModInfo(modId)))
                : Optional.empty();
    }
}
