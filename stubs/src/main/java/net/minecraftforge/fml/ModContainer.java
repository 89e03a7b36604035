package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Stand-in for a mod loaded by Forge.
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
