/*
 * Holds the record of one texture generation run: the mod and texture versions, the supported mod
 * IDs and a timestamp. GenerationStateManager writes it to JSON with Gson after generating and
 * reads it back to decide whether to regenerate.
 */
package com.fennera.core.state;

import java.util.ArrayList;
import java.util.List;

public class GenerationState {
    private String modVersion;
    private String textureVersion;
    private List<String> supportedMods = new ArrayList<>();
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when the manager saves the
     * state.
     */
    private long lastGeneratedAt;

    public GenerationState() {
    }

    public String getModVersion() {
        return modVersion;
    }

    public void setModVersion(String modVersion) {
        this.modVersion = modVersion;
    }

    public String getTextureVersion() {
        return textureVersion;
    }

    public void setTextureVersion(String textureVersion) {
        this.textureVersion = textureVersion;
    }

    public List<String> getSupportedMods() {
        // A null list reads as a fresh empty list, so callers never get null; changes made to that
        // fresh list are not kept.
        return supportedMods != null ? supportedMods : new ArrayList<>();
    }

    public void setSupportedMods(List<String> supportedMods) {
        this.supportedMods = supportedMods;
    }

    public long getLastGeneratedAt() {
        return lastGeneratedAt;
    }

    public void setLastGeneratedAt(long lastGeneratedAt) {
        this.lastGeneratedAt = lastGeneratedAt;
    }
}
