package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Stand-in for a mod loaded by NeoForge.
 */
public final class ModContainer {
    private final IModInfo modInfo;

    ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
