/*
 * Test helpers that create parent folders before writing a text or PNG file, build a solid sheet
 * in the slicer's layout, decode PNG bytes, and read a zip into a map from entry name to bytes.
 */
package com.fennera;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files that the tests write and read.
 */
public final class TestFiles {
    private TestFiles() {
    }

    public static Path write(Path file, String text) throws IOException {
        // Because parent folders are created here, tests can name nested paths without setting
        // them up first.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Writes a PNG whose pixel at (x, y) has the ARGB colour the function gives.
     */
    public static Path image(Path file, int width, int height, IntBinaryOperator argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb.applyAsInt(x, y));
            }
        }
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    /**
     * An opaque sheet in the slicer's layout, 16-pixel tiles.
     */
    public static Path sheet(Path file) throws IOException {
        // 112 is 7 × 16 and 48 is 3 × 16, so this is one frame of 16-pixel tiles, and alpha 0xFF
        // makes every pixel fully opaque.
        return image(file, 112, 48, (x, y) -> 0xFF336699);
    }

    public static BufferedImage readImage(byte[] png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    public static Map<String, byte[]> unzip(Path zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // readAllBytes reads only the current entry, and a repeated entry name keeps the
                // bytes of its last occurrence.
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
