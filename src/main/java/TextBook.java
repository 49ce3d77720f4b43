import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// A block of UTF-8 text lines.
final class TextBook {

    int counts;
    private String[] lines;

    TextBook(byte[] data) throws IOException {
        String s = new String(data, "UTF-8");
        Vector v = new Vector();
        // Lines split at \n only, so \r stays in the text; a final \n adds no empty line, and
        // empty data gives none.
        for (int i = 0, j; i < s.length(); i = j + 1) {
            j = s.indexOf('\n', i);
            if (j < 0) {
                j = s.length();
            }
            v.addElement(s.substring(i, j));
        }
        counts = v.size();
        lines = new String[counts];
        v.copyInto(lines);
    }

    final String getText(int i) {
        return lines[i];
    }

    final void release() {
        lines = null;
    }

    // Wraps text into at most n lines of at most width pixels in the default font: [0] is the
    // line count and [k] the number of characters in line k.
    static byte[] wrap(String text, int width, int n) {
        Font font = Font.getDefaultFont();
        byte[] widths = new byte[n + 1];
        widths[0] = 1;
        for (int i = 0, x = 0; i < text.length(); i++) {
            int w = font.charWidth(text.charAt(i));
            // A line always takes its first character, however wide; past n lines the rest is cut.
            if (x + w > width && widths[widths[0]] > 0) {
                if (widths[0] == n) {
                    break;
                }
                widths[0]++;
                x = 0;
            }
            widths[widths[0]]++;
            x += w;
        }
        return widths;
    }
}
