import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// A resource pack: the entries /<name>/0, /<name>/1, ... The first ones are PNG images, decoded on
// first use and kept; the entries after them are read in order as data blocks.
final class Loader {

    private String path;
    private Image[] images;
    private int next;

    /**
     * The entries after the images are data, so reading starts at entry number images.
     */
    Loader(char name, int images, int n) {
        path = "/" + name + "/";
        this.images = new Image[images];
        next = images;
    }

    final Image getImage(int i) {
        if (images[i] == null) {
            try {
                images[i] = Image.createImage(path + i);
            } catch (IOException e) {
                // A missing image throws an unchecked exception naming its path.
                throw new RuntimeException(path + i);
            }
        }
        return images[i];
    }

    // Loads image i, or all of them for -1.
    final void prepare(int i) {
        if (i >= 0) {
            getImage(i);
            return;
        }
        for (i = 0; i < images.length; i++) {
            getImage(i);
        }
    }

    // Drops image i, or all of them for -1; they are decoded again when next used.
    final void unload(int i) {
        if (i >= 0) {
            images[i] = null;
            return;
        }
        for (i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    final byte[] nextBlock() throws IOException {
        // Each read takes the next entry number, so blocks must be read in the order they are
        // stored.
        InputStream in = getClass().getResourceAsStream(path + next++);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }

    final Image nextImage() throws IOException {
        // This also advances next; the image is not kept in images.
        return Image.createImage(path + next++);
    }

    final void finish() {
        next = -1;
    }
}
