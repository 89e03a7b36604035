package net.neoforged.fml.common;

/**
 * Stand-in for NeoForge's annotation that names a mod's entry class.
 */
public @interface Mod {
    /**
     * Lacking runtime retention, unlike NeoForge's, this annotation cannot be read by reflection.
     */
    String value();
}
