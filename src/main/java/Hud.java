/*
 * Splits the data into lines through TextBook and parses each line's tokens as ints, so rows[r]
 * holds the numbers of line r. Rows differ in length, and a blank line gives an empty row.
 */
import java.io.IOException;

// A data block of rows of whitespace-separated integers, one row a line.
final class Hud {

    int[][] rows;

    Hud(byte[] data) throws IOException {
        TextBook lines = new TextBook(data);
        rows = new int[lines.counts][];
        for (int r = 0; r < rows.length; r++) {
            // The extra space flushes the last token. A line cannot hold more tokens than
            // characters, so the row buffer is sized from the string and then trimmed to n.
            String s = lines.getText(r) + " ";
            int[] row = new int[s.length()];
            int n = 0;
            for (int i = 0, start = -1; i < s.length(); i++) {
                if (s.charAt(i) > ' ') {
                    if (start < 0) {
                        start = i;
                    }
                } else if (start >= 0) {
                    row[n++] = Integer.parseInt(s.substring(start, i));
                    start = -1;
                }
            }
            rows[r] = new int[n];
            System.arraycopy(row, 0, rows[r], 0, n);
        }
    }

    final void release() {
        rows = null;
    }
}
