/*
 * Writes small PNG sheets through TestFiles and checks ImageSlicer.sliceTexture. A sheet 14 pixels
 * wide is 7 columns of 2-pixel cells, and each 6-pixel-high frame holds 3 rows. The 17 tiles come
 * out as images that stack each tile's cell from every frame. The tests also check the
 * translucency flag and the errors for wrongly sized or non-image files.
 */
package com.fennera.core.slicer;

import com.fennera.TestFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageSlicerTest {
    @TempDir
    Path folder;

    /**
     * Opaque colour of the cell at (column, row) of a sheet with 2-pixel tiles, counting rows
     * across frames.
     */
    private static int cellColour(int x, int y) {
        // Each cell gets the colour (row * 7 + column) * 10 in its low bits. For example, pixel
        // (5, 3) lies in row 1, column 2, giving 90.
        return 0xFF000000 | (y / 2 * 7 + x / 2) * 10;
    }

    @Test
    void eachTileTakesItsCellFromEveryFrameInOrder() throws IOException {
        Path still = TestFiles.image(folder.resolve("still.png"), 14, 6, ImageSlicerTest::cellColour);
        Path animated = TestFiles.image(folder.resolve("animated.png"), 14, 12, ImageSlicerTest::cellColour);

        ImageSlicer.SliceResult stillResult = ImageSlicer.sliceTexture(still.toFile());
        ImageSlicer.SliceResult animatedResult = ImageSlicer.sliceTexture(animated.toFile());

        // Only 17 of the 21 cells in each frame become tiles.
        assertEquals(17, stillResult.tiles.size());
        for (int tile = 0; tile < 17; tile++) {
            BufferedImage stillTile = TestFiles.readImage(stillResult.tiles.get(tile));
            BufferedImage animatedTile = TestFiles.readImage(animatedResult.tiles.get(tile));
            assertEquals(2, stillTile.getHeight());
            assertEquals(4, animatedTile.getHeight());
            // Tile t takes cell t in row order, so its colour is t * 10.
            assertEquals(0xFF000000 | tile * 10, stillTile.getRGB(1, 1));
            assertEquals(0xFF000000 | tile * 10, animatedTile.getRGB(0, 1));
            // The animated tile is two 2-pixel frames stacked. Its lower half comes from the
            // second frame, whose rows start at cell 21, so tile 0 shows 210 there.
            assertEquals(0xFF000000 | (tile + 21) * 10, animatedTile.getRGB(1, 2));
        }
    }

    @Test
    void onlyPartlyTransparentPixelsMakeTheSheetTranslucent() throws IOException {
        // Pixels that are fully clear or fully opaque keep the flag off, while a single pixel at
        // alpha 0x80 turns it on.
        Path cutOut = TestFiles.image(folder.resolve("cut.png"), 14, 6, (x, y) -> x < 7 ? 0 : 0xFF112233);
        Path translucent = TestFiles.image(folder.resolve("glass.png"), 14, 6, (x, y) -> x == 13 && y == 5 ? 0x80112233 : 0);

        assertFalse(ImageSlicer.sliceTexture(cutOut.toFile()).isTranslucent);
        assertTrue(ImageSlicer.sliceTexture(translucent.toFile()).isTranslucent);
    }

    @Test
    void misSizedOrUnreadableFilesAreRefused() throws IOException {
        // A width of 15 does not split into 7 cells of 2 pixels. The error message names the file
        // and its size as 15x6.
        Path narrow = TestFiles.image(folder.resolve("narrow.png"), 15, 6, (x, y) -> 0);
        // A height of 8 is not a whole number of 6-pixel frames.
        Path partFrame = TestFiles.image(folder.resolve("part.png"), 14, 8, (x, y) -> 0);
        Path notImage = Files.writeString(folder.resolve("text.png"), "not a picture");

        IOException error = assertThrows(IOException.class, () -> ImageSlicer.sliceTexture(narrow.toFile()));
        assertTrue(error.getMessage().contains("narrow.png") && error.getMessage().contains("15x6"), error.getMessage());
        assertThrows(IOException.class, () -> ImageSlicer.sliceTexture(partFrame.toFile()));
        assertThrows(IOException.class, () -> ImageSlicer.sliceTexture(notImage.toFile()));
    }
}
