package unnamed;

/**
 * Text helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for null or a text of whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Pads with zeros on the left up to the given length; "3" with 2 gives "03".
     */
    public static String padLeft(String s, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /**
     * Pads with the given character on the right up to the given length.
     */
    public static String padRight(String s, char c, int length) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Breaks each line of the text at spaces so that no line is longer than width, where a word
     * allows it; the lines are joined with newline.
     */
    public static String wrap(String text, int width, String newline) {
        StringBuilder out = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append(newline);
            }
            String line = lines[i];
            while (line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = width;
                }
                out.append(line, 0, cut).append(newline);
                line = line.substring(cut).trim();
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * Replaces every occurrence of from by to, literally.
     */
    public static String replaceText(String text, String from, String to) {
        return text.replace(from, to);
    }

    /**
     * Escapes &amp;, &lt; and &gt; for XML text.
     */
    public static String normalizeText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
