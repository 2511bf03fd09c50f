/*
 * Orders conversations newest first by the time in their chat-time strings. Both sides are brought
 * to the pattern "MM月dd日 HH:mm" and parsed with it; that pattern has no year, so the order follows
 * month, day, hour and minute only.
 */
package calnorex.abeasy.comparator;

import com.hyphenate.easeui.model.Conversation;

import calnorex.abeasy.utils.DateUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class TimeMessageComparator implements Comparator<Conversation> {
	@Override
	public int compare(Conversation lhs, Conversation rhs) {
        String dateA = "";
        String dateB = "";
        // Chat type 7 keeps its time in the form DateUtil.convertStringToDateGMT reads, so it is
        // reformatted to the shared pattern first; other types are expected to hold that pattern
        // already.
        if(lhs.getChatType() == 7)
        {
            dateA = formatDate(lhs.getChatTime());
        }
        else
        {
            dateA = lhs.getChatTime();
        }
        if(rhs.getChatType() == 7)
        {
            dateB = formatDate(rhs.getChatTime());
        }
        else
        {
            dateB = rhs.getChatTime();
        }
        Date date1 = TimeMessageComparator.stringToDate(dateA);
        Date date2 = TimeMessageComparator.stringToDate(dateB);
        // Returning 1 when lhs is earlier puts later times ahead of it; times in the same minute are equal.
        if (date1.before(date2)) {
            return 1;
        } else if (date2.before(date1)) {
            return -1;
        } else {
            return 0;
        }
	}

	@Override
	public boolean equals(Object object) {
		return false;
	}
	
	/**
	 * Parses from the start of the string, and fields the pattern lacks take the formatter's
	 * calendar defaults.
	 */
	public static Date stringToDate(String strDate) {
		ParsePosition pos = new ParsePosition(0);
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
		return sdf.parse(strDate, pos);
	}
    private String formatDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        // The parsed instant is formatted in the device's default time zone.
        Date date = new Date(DateUtil.convertStringToDateGMT(dateString).getTime());
        return dateFormat.format(date);
    }
}
