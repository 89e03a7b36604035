package net.minecraftforge.fml.common;

/**
 * Stand-in for Forge's annotation that names a mod's entry class.
 */
public @interface Mod {
    /**
     * Lacking runtime retention, unlike Forge's, this annotation cannot be read by reflection.
     */
    String value();
}
