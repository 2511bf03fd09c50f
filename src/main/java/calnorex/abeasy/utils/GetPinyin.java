package calnorex.abeasy.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

public class GetPinyin {

    /**
     * The upper-case first letter of a name, taking a Chinese character's pinyin; "#" when it is
     * not a letter.
     */
    public static String getFirstChar(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "#";
        }
        // Trimmed, so leading spaces don't decide the letter.
        char first = name.trim().charAt(0);
        // Null for characters that are not Chinese. A character with several readings takes the
        // first one.
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(first);
        if (pinyins != null && pinyins.length > 0) {
            first = pinyins[0].charAt(0);
        }
        first = Character.toUpperCase(first);
        // Digits and other scripts give "#". For example "3D" gives "#", while "alice" gives "A".
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }
}
