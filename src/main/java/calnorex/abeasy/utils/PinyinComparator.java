/*
 * Orders contacts by sort key: keys containing "#" go after all others and tie with each other,
 * while the rest compare by their lowercase forms.
 */
package calnorex.abeasy.utils;

import android.annotation.SuppressLint;

import calnorex.abeasy.model.Contact;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Contact> {

    @SuppressLint("DefaultLocale")
    @Override
    public int compare(Contact first, Contact second) {
        if (first.getSortKey().contains("#") && second.getSortKey().contains("#")) {
            return 0;
        } else if (first.getSortKey().contains("#") && !second.getSortKey().contains("#")) {
            return 1;
        } else if (!first.getSortKey().contains("#") && second.getSortKey().contains("#")) {
            return -1;
        } else {
            // Example: "#x" against "a" returns 1; "B" against "a" compares "b" with "a", giving a
            // positive result.
            return (first.getSortKey().toLowerCase()).compareTo(second.getSortKey().toLowerCase());
        }
    }
}
