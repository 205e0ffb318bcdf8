/*
 * Decodes a 24-bit BMP resource into row-major 0xRRGGBB pixels, top row first; a missing resource
 * or read error leaves a 0 by 0 picture with no pixels.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** An uncompressed 24-bit BMP picture decoded into 0xRRGGBB pixels, top row first. */
final class ImageLoader {
    int width, height;
    int[] pixels = new int[0];

    /** Decodes the resource; a missing one gives an empty picture. */
    static ImageLoader load(String path) {
        ImageLoader picture = new ImageLoader();
        InputStream in = GameBase.openResource(path);
        if (in == null) return picture;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            // BMP header fields: pixel data offset at 10, width at 18, height at 22, all
            // little-endian; a negative height means rows are stored top row first.
            int start = readInt(data, 10);
            int w = readInt(data, 18), h = readInt(data, 22);
            boolean topDown = h < 0;
            if (topDown) h = -h;
            // Rows are padded to 4 bytes: width 5 needs 15 bytes, stored as 16.
            int stride = (w * 3 + 3) & ~3;
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                int p = start + (topDown ? y : h - 1 - y) * stride;
                for (int x = 0; x < w; x++, p += 3) {
                    // Pixels are stored blue, green, red.
                    px[y * w + x] = ((data[p + 2] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
                }
            }
            picture.width = w;
            picture.height = h;
            picture.pixels = px;
        } catch (IOException e) { }
        return picture;
    }

    private static int readInt(byte[] d, int p) {
        // The top byte is not masked, so the result is signed and a negative height survives.
        return (d[p] & 0xFF) | ((d[p + 1] & 0xFF) << 8) | ((d[p + 2] & 0xFF) << 16) | (d[p + 3] << 24);
    }

    int size() {
        return pixels.length;
    }
}
