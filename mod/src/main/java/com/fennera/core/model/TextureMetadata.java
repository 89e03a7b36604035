/*
 * Holds per-texture settings that Gson reads from JSON, with each field bound to the key in its
 * SerializedName annotation and exposed through a plain getter and setter. The three list fields
 * are read through StringOrListDeserializer instead of Gson's default list handling. The packager
 * reads the version bounds to filter assets by game version and reads exportAsRaw to copy a
 * texture unsliced.
 */
package com.fennera.core.model;

import com.fennera.core.config.StringOrListDeserializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TextureMetadata {
    @SerializedName("blockID")
    private String blockID;
    @SerializedName("matchBlocksAppend")
    @JsonAdapter(StringOrListDeserializer.class)
    private List<String> matchBlocksAppend;
    @SerializedName("connectTiles")
    @JsonAdapter(StringOrListDeserializer.class)
    private List<String> connectTiles;
    @SerializedName("connectTilesAppend")
    @JsonAdapter(StringOrListDeserializer.class)
    private List<String> connectTilesAppend;
    /**
     * Null or empty makes the packager fall back to the first configured game version;
     * maxGameVersion likewise falls back to the last.
     */
    @SerializedName("minGameVersion")
    private String minGameVersion;
    @SerializedName("maxGameVersion")
    private String maxGameVersion;
    /**
     * Boxed so that a missing key stays null instead of becoming 0.
     */
    @SerializedName("tintIndex")
    private Integer tintIndex;
    @SerializedName("tintBlock")
    private String tintBlock;
    /**
     * When non-empty, the packager copies the image unchanged to assets/<modId>/textures/<this
     * value>/<baseName>.png and writes no tiles or properties for it.
     */
    @SerializedName("exportAsRaw")
    private String exportAsRaw;

    public String getBlockID() {
        return blockID;
    }

    public void setBlockID(String blockID) {
        this.blockID = blockID;
    }

    public List<String> getMatchBlocksAppend() {
        return matchBlocksAppend;
    }

    public void setMatchBlocksAppend(List<String> matchBlocksAppend) {
        this.matchBlocksAppend = matchBlocksAppend;
    }

    public List<String> getConnectTiles() {
        return connectTiles;
    }

    public void setConnectTiles(List<String> connectTiles) {
        this.connectTiles = connectTiles;
    }

    public List<String> getConnectTilesAppend() {
        return connectTilesAppend;
    }

    public void setConnectTilesAppend(List<String> connectTilesAppend) {
        this.connectTilesAppend = connectTilesAppend;
    }

    public String getMinGameVersion() {
        return minGameVersion;
    }

    public void setMinGameVersion(String minGameVersion) {
        this.minGameVersion = minGameVersion;
    }

    public String getMaxGameVersion() {
        return maxGameVersion;
    }

    public void setMaxGameVersion(String maxGameVersion) {
        this.maxGameVersion = maxGameVersion;
    }

    public Integer getTintIndex() {
        return tintIndex;
    }

    public void setTintIndex(Integer tintIndex) {
        this.tintIndex = tintIndex;
    }

    public String getTintBlock() {
        return tintBlock;
    }

    public void setTintBlock(String tintBlock) {
        this.tintBlock = tintBlock;
    }

    public String getExportAsRaw() {
        return exportAsRaw;
    }

    public void setExportAsRaw(String exportAsRaw) {
        this.exportAsRaw = exportAsRaw;
    }
}
