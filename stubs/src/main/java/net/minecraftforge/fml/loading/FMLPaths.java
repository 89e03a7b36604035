package net.minecraftforge.fml.loading;

import com.fennera.stubs.StandInGame;

import java.nio.file.Path;

/**
 * Stand-in for Forge's game paths: the stand-in game's directory and its config folder.
 */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        return this == GAMEDIR ? StandInGame.gameDirectory() : StandInGame.configDirectory();
    }
}
