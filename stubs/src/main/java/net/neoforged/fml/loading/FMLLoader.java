package net.neoforged.fml.loading;

/**
 * Stand-in for NeoForge's loader class; the stand-in game reports Minecraft as a loaded mod instead.
 */
public final class FMLLoader {
}
