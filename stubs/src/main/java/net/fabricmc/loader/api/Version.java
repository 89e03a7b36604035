package net.fabricmc.loader.api;

/**
 * Stand-in for a Fabric mod's version.
 */
public final class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    public String getFriendlyString() {
        return text;
    }
}
