package ralrarex.android.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The program's text table: the game's strings are written in Japanese and shown in English
 * through the rows of text.txt (and the soft-key labels of softkey.txt) that Main loads.
 * Each row is "Japanese key TAB English text". A key without a row shows as it is, and so does
 * every key when the device's language is Japanese.
 */
public final class TextTable {

    private static Hashtable texts = new Hashtable();
    private static Hashtable softKeys = new Hashtable();

    private TextTable() {
    }

    /**
     * @param rows the rows of text.txt, each split on tabs
     */
    public static void setTexts(String[][] rows) {
        texts = toTable(rows);
    }

    /**
     * @param rows the rows of softkey.txt, each split on tabs
     */
    public static void setSoftKeys(String[][] rows) {
        softKeys = toTable(rows);
    }

    private static Hashtable toTable(String[][] rows) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].length >= 2 && !table.containsKey(rows[i][0])) {
                table.put(rows[i][0], rows[i][1]);
            }
        }
        return table;
    }

    /**
     * @param key a Japanese string of the program
     * @return the text to show for it
     */
    public static String get(String key) {
        if (key == null || isJapanese()) {
            return key;
        }
        Object text = texts.get(key);
        if (text == null) {
            text = softKeys.get(key);
        }
        // a tab separated list of choices (yes and no) is told part by part
        int tab = key.indexOf('\t');
        if (text == null && tab >= 0) {
            text = get(key.substring(0, tab)) + "\t" + get(key.substring(tab + 1));
        }
        return (text != null) ? (String) text : key;
    }

    /**
     * @return true when the device's language is Japanese (the program then shows its strings as
     *         written)
     */
    public static boolean isJapanese() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    /**
     * @return true when the display is wider than it is tall
     */
    public static boolean isAltMode() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }
}
