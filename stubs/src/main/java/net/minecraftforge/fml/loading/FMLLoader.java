package net.minecraftforge.fml.loading;

/**
 * Stand-in for Forge's loader class; the stand-in game reports Minecraft as a loaded mod instead.
 */
public final class FMLLoader {
}
