package com.fennera.core.slicer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a source sheet into the 17 tiles of OptiFine's overlay method. The sheet is 7 tiles wide and
 * 3 high, tile n at column n % 7 and row n / 7; the last four cells of the third row are unused.
 * An animated sheet stacks whole 7x3 frames vertically, and each tile stacks its cell from every
 * frame in the same order.
 */
public final class ImageSlicer {
    private static final int COLUMNS = 7;
    private static final int ROWS = 3;
    private static final int TILE_COUNT = 17;

    private ImageSlicer() {
    }

    public static class SliceResult {
        /**
         * PNG bytes of tiles 0 to 16, indexed by tile number.
         */
        public final List<byte[]> tiles;
        /**
         * True when any pixel is partly transparent, so the overlay needs the translucent layer.
         */
        public final boolean isTranslucent;

        public SliceResult(List<byte[]> tiles, boolean isTranslucent) {
            this.tiles = tiles;
            this.isTranslucent = isTranslucent;
        }
    }

    public static SliceResult sliceTexture(File file) throws IOException {
        BufferedImage sheet = ImageIO.read(file);
        if (sheet == null) {
            throw new IOException("Not a readable image: " + file);
        }
        int width = sheet.getWidth();
        int height = sheet.getHeight();
        // For a 112x96 sheet the tile size is 16 and the frame height 48, giving 2 frames.
        int tileSize = width / COLUMNS;
        // A width that is a multiple of 7 is at least 7, so the frame height is never zero here.
        if (width % COLUMNS != 0 || height % (tileSize * ROWS) != 0) {
            throw new IOException("Texture " + file + " is " + width + "x" + height
                    + ", which is not a stack of sheets 7 tiles wide and 3 tiles high");
        }
        int frameCount = height / (tileSize * ROWS);
        // One ARGB int per pixel, row by row, with a stride of the full sheet width.
        int[] pixels = sheet.getRGB(0, 0, width, height, null, 0, width);

        List<byte[]> tiles = new ArrayList<>();
        for (int tile = 0; tile < TILE_COUNT; tile++) {
            BufferedImage image = new BufferedImage(tileSize, tileSize * frameCount, BufferedImage.TYPE_INT_ARGB);
            for (int frame = 0; frame < frameCount; frame++) {
                int x = tile % COLUMNS * tileSize;
                // Tile 9 in frame 1 with 16-pixel tiles sits at x = 2*16 = 32 and y = (1*3 + 1)*16
                // = 64.
                int y = (frame * ROWS + tile / COLUMNS) * tileSize;
                // The offset y * width + x and the stride width copy one tileSize square from the
                // sheet into this frame's slot of the tile.
                image.setRGB(0, frame * tileSize, tileSize, tileSize, pixels, y * width + x, width);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            tiles.add(png.toByteArray());
        }
        return new SliceResult(tiles, isTranslucent(pixels));
    }

    /**
     * Scans the whole sheet, unused cells included. Fully clear and fully opaque pixels do not
     * count.
     */
    private static boolean isTranslucent(int[] pixels) {
        for (int pixel : pixels) {
            // The unsigned shift keeps alpha in the range 0 to 255.
            int alpha = pixel >>> 24;
            if (alpha > 0 && alpha < 255) {
                return true;
            }
        }
        return false;
    }
}
