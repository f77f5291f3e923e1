package ralrarex.android.util;

import java.io.InputStream;

/**
 * The string utility class.
 */
public final class StringUtil {

    /**
     * Pads the input string on the left with the given character up to 2 bytes.
     *
     * @param text the target string
     * @param pad the character to fill up the string
     */
    public static String padLeft(String text, char pad) {
        // Pads to a width of 2 bytes, so "5" with '0' becomes "05".
        return padLeftToWidth(text, 2, pad);
    }

    /**
     * Pads the input string on the left with the given character up to the given width in bytes.
     *
     * @param text the target string
     * @param width the string width to be padded
     * @param pad the character to fill up the string
     * @return a new string
     */
    public static String padLeftToWidth(String text, int width, char pad) {
        String result = "";
        // Width is measured in default-charset bytes, not chars, and each pad step consumes the
        // pad char's byte length. With a 1-byte pad, width 4 and text "ab" give 2 pads. A
        // multi-byte pad can overshoot the width, since the loop rounds up.
        int charlen = String.valueOf(pad).getBytes().length;
        int len = width - text.getBytes().length;
        // No padding is added when the text is already as wide as or wider than the width, because
        // len is then zero or negative.
        for (int i = 0; i < len; i += charlen) {
            result += pad;
        }
        return result + text;
    }

    /**
     * Replaces all tags in the input string.
     * The tag "&lt;i&gt;" is replaced by the i-th tab-separated element of the tags.
     *
     * @param input the target string
     * @param tags the tags for all elements
     * @return a new string
     */
    public static String replaceTags(String input, String tags) {
        String[] buf = split(tags, "\t", false);
        for (int i = 0; i < buf.length; i++) {
            String key = "<" + i + ">";
            // Each tab-separated value passes through the text table before substitution. Tags
            // are replaced in order <0>, <1>, and so on, so a value that contains a later tag is
            // replaced again.
            String value = TextTable.get(buf[i]);
            input = replaceAll(input, key, value);
        }
        return input;
    }

    /**
     * Replaces characters in the input string.
     * "ABCABC", "ABC" and "DDDD" will be used as the input, for instance.
     * "DDDDDDDD" will be returned in this case.
     *
     * @param input the input string
     * @param key the characters to replace
     * @param value the replacement string
     * @return a new string
     */
    public static String replaceAll(String input, String key, String value) {
        int from = 0;
        while (true) {
            int index = input.indexOf(key, from);
            if (index == -1) {
                break;
            }
            // Resumes after the inserted value, so a value that contains the key is not replaced
            // again. An empty key never terminates, because indexOf("") always finds a match.
            input = input.substring(0, index) + value + input.substring(index + key.length());
            from = index + value.length();
        }
        return input;
    }

    /**
     * Decodes a string from a byte array.
     *
     * @param buf the byte array
     * @return the string
     */
    public static String decodeBytes(byte[] buf) {
        String enc = detectCharset(buf);
        if (enc != null) {
            try {
                // An unsupported charset name falls through to the platform default.
                return new String(buf, enc);
            } catch (Exception e) {
            }
        }
        return new String(buf);
    }

    /**
     * Splits a text by the delimiter.
     *
     * @param text the target string
     * @param delimiter the delimiter string
     * @param trim true if to use trim
     * @return the divided string array
     */
    public static String[] split(String text, String delimiter, boolean trim) {
        String[] result;
        // Null or empty text gives an empty array, not one empty element.
        if (text == null || text.length() == 0) {
            result = new String[0];
        } else {
            ObjectList list = new ObjectList();
            int currentPos = 0;
            while (true) {
                int foundPosition = text.indexOf(delimiter, currentPos);
                String item;
                if (foundPosition == -1) {
                    // Consecutive or trailing delimiters yield empty items. "a\t\tb" gives ["a",
                    // "", "b"], and "a\t" gives ["a", ""]. An empty delimiter would never advance
                    // past the first match.
                    item = "" + text.substring(currentPos);
                } else {
                    item = "" + text.substring(currentPos, foundPosition);
                    currentPos = foundPosition + delimiter.length();
                }
                if (trim) {
                    item = item.trim();
                }
                list.add(item);
                if (foundPosition == -1) {
                    break;
                }
            }
            result = new String[list.size];
            for (int i = 0; i < result.length; i++) {
                result[i] = (String)list.items[i];
            }
        }
        return result;
    }

    /**
     * Reads all text lines from a resource.
     *
     * @param res the resource pack
     * @param path the resource path
     * @return the lines
     */
    public static String[] readTextLines(ResourcePack res, String path) {
        try {
            InputStream in = null;
            try {
                in = res.getInputStream(path);
                if (in == null) {
                    // A missing resource returns null rather than an empty array; callers check
                    // for it.
                    return null;
                }
                byte[] buf = StreamUtil.readToEnd(in);
                // Lines split on "\n" only, so a "\r" stays at the end of each line. The file is
                // decoded with the platform default charset, not detectCharset.
                return split(new String(buf), "\n", false);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static String detectCharset(byte[] buf) {
        if (buf.length == 0) {
            // An empty buffer counts as UTF-8, which also stops the loop below from returning an
            // empty decode.
            return "UTF-8";
        }
        String[] charsets = new String[] {
            "UTF-8", "Shift_JIS"
        };
        check_charsets:
        for (int i = 0; i < charsets.length; i++) {
            try {
                String s = new String(buf, charsets[i]);
                // A decode that yields nothing cannot be judged, so the next charset is tried.
                if (s.length() == 0) {
                    continue;
                }
                for (int j = 0; j < s.length(); j++) {
                    // U+FFFD marks an undecodable byte sequence, so this charset is rejected.
                    // Input that really contains U+FFFD is rejected here too.
                    if (s.charAt(j) == '\uFFFD') {
                        continue check_charsets;
                    }
                }
                return charsets[i];
            } catch (Exception e) {
            }
        }
        int len = buf.length;
        boolean tryBinary = false;
        for (int i = 0; i < len; i++) {
            int c = buf[i] & 0xff;
            // Control bytes 0 to 6, DEL and 0xFF suggest non-text data. A NUL followed by an
            // ASCII-range byte is read as UTF-16 code units. Any such byte without that pattern
            // skips all the later heuristics, so null is returned.
            if (c <= 6 || c == 127 || c == 255) {
                if (c == 0 && i < len - 1 && (buf[i + 1] & 0xff) <= 127) {
                    return "UTF-16";
                }
                tryBinary = true;
            }
        }
        if (!tryBinary) {
            boolean asciiOnly = true;
            for (int i = 0; i < len; i++) {
                int c = buf[i] & 0xff;
                // ESC is excluded from ASCII so the JIS escape-sequence check below still runs.
                if (c == 0x1B || 0x80 <= c) {
                    asciiOnly = false;
                    break;
                }
            }
            if (asciiOnly) {
                return "ASCII";
            }
            // Stops two short of the end so buf[i + 2] stays in range. The longer escape sequences
            // check their own bounds before reading further.
            for (int i = 0; i < len - 2; i++) {
                int b0 = buf[i] & 0xff;
                int b1 = buf[i + 1] & 0xff;
                int b2 = buf[i + 2] & 0xff;
                if (b0 == 0x1B) {
                    if (b1 == 0x24 && b2 == 0x40) {
                        // JIS_0208 1978 JIS
                        return "JIS";
                    } else if (b1 == 0x24 && b2 == 0x42) {
                        // JIS_0208 1983 JIS
                        return "JIS";
                    } else if (b1 == 0x28 && (b2 == 0x42 || b2 == 0x4A)) {
                        // JIS_ASC JIS_Roman JIS
                        return "JIS";
                    } else if (b1 == 0x28 && b2 == 0x49) {
                        // JIS_KANA JIS
                        return "JIS";
                    } else if (i < len - 3) {
                        int b3 = buf[i + 3] & 0xff;
                        if (b1 == 0x24 && b2 == 0x28 && b3 == 0x44) {
                            // JIS_0212 JIS
                            return "JIS";
                        } else if (i < len - 5 && b1 == 0x26 && b2 == 0x40 && b3 == 0x1B
                                   && (buf[i + 4] & 0xff) == 0x24 && (buf[i + 5] & 0xff) == 0x42) {
                            // JIS_0208 1990 JIS
                            return "JIS";
                        }
                    }
                }
            }
            int sjisScore = 0;
            for (int i = 0; i < len - 1; i++) {
                int b0 = buf[i] & 0xff;
                int b1 = buf[i + 1] & 0xff;
                if ((0x81 <= b0 && b0 <= 0x9F || 0xE0 <= b0 && b0 <= 0xFC) && (0x40 <= b1 && b1 <= 0x7E || 0x80 <= b1 && b1 <= 0xFC)) {
                    // A matched lead and trail pair is consumed together, so the trail byte is not
                    // rescored as a lead.
                    i++;
                    sjisScore += 2;
                }
            }
            int utf8Score = 0;
            for (int i = 0; i < len - 1; i++) {
                int b0 = buf[i] & 0xff;
                int b1 = buf[i + 1] & 0xff;
                if (0xC0 <= b0 && b0 <= 0xDF && 0x80 <= b1 && b1 <= 0xBF) {
                    i++;
                    utf8Score += 2;
                } else if (i < len - 2) {
                    int b2 = buf[i + 2] & 0xff;
                    if (0xE0 <= b0 && b0 <= 0xEF && 0x80 <= b1 && b1 <= 0xBF && 0x80 <= b2 && b2 <= 0xBF) {
                        i += 2;
                        utf8Score += 3;
                    }
                }
            }
            int[] scorelist = new int[] {
                utf8Score * 10, sjisScore * 10
            };
            String[] enclist = new String[] {
                "UTF-8", "Shift_JIS"
            };
            // The +1 breaks a tie in favour of UTF-8, since the bubble sort swaps only on a strict
            // less-than.
            scorelist[0]++;
            for (int i = 0; i < scorelist.length - 1; i++) {
                for (int j = scorelist.length - 1; j > i; j--) {
                    if (scorelist[j - 1] < scorelist[j]) {
                        int tmp1 = scorelist[j];
                        scorelist[j] = scorelist[j - 1];
                        scorelist[j - 1] = tmp1;
                        String tmp2 = enclist[j];
                        enclist[j] = enclist[j - 1];
                        enclist[j - 1] = tmp2;
                    }
                }
            }
            // Candidates are tried in score order. The first one that decodes with no U+FFFD wins.
            // If both fail, null makes decodeBytes fall back to the platform default.
            check_encodings:
            for (int i = 0; i < enclist.length; i++) {
                try {
                    String s = new String(buf, enclist[i]);
                    for (int j = 0; j < s.length(); j++) {
                        if (s.charAt(j) == '\uFFFD') {
                            continue check_encodings;
                        }
                    }
                    return enclist[i];
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Splits a text by the delimiter.
     *
     * @param text the target string
     * @param delimiter the delimiter string
     * @return the divided string array
     */
    public static String[] splitTrimmed(String text, String delimiter) {
        return split(text, delimiter, true);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
