/*
 * Sorts lists with the app's two comparators through Collections.sort and checks the resulting
 * order. RecommendFriendComparator orders by times, highest first, and TimeMessageComparator
 * orders conversations newest first, reading two different chatTime text formats depending on chat
 * type. Collections.sort is stable, so elements that compare as equal keep their input order,
 * which the tie cases rely on.
 */
package calnorex.abeasy;

import static org.junit.Assert.assertEquals;

import com.hyphenate.easeui.model.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calnorex.abeasy.comparator.RecommendFriendComparator;
import calnorex.abeasy.comparator.TimeMessageComparator;
import calnorex.abeasy.model.RecommendFriend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComparatorTest {

    /**
     * Only times is set, because it is the only field the friend ordering is asserted on.
     */
    private RecommendFriend friend(int times) {
        RecommendFriend friend = new RecommendFriend();
        friend.setTimes(times);
        return friend;
    }

    private Conversation conversation(int chatType, String chatTime) {
        Conversation conversation = new Conversation();
        conversation.setChatType(chatType);
        conversation.setChatTime(chatTime);
        return conversation;
    }

    @Test
    public void recommendedFriendsSortByTimesHighestFirst() {
        // The input 2, 5, 3 is sorted into 5, 3, 2.
        List<RecommendFriend> friends = new ArrayList<RecommendFriend>(Arrays.asList(friend(2), friend(5), friend(3)));
        Collections.sort(friends, new RecommendFriendComparator());
        assertEquals(5, friends.get(0).getTimes());
        assertEquals(3, friends.get(1).getTimes());
        assertEquals(2, friends.get(2).getTimes());
    }

    @Test
    public void recommendedFriendsWithEqualTimesKeepTheirOrder() {
        RecommendFriend first = friend(3), second = friend(3);
        List<RecommendFriend> friends = new ArrayList<RecommendFriend>(Arrays.asList(first, second));
        Collections.sort(friends, new RecommendFriendComparator());
        assertEquals(Arrays.asList(first, second), friends);
        // The comparator has to return 0 for equal times; any other result would let the stable
        // sort swap first and second.
        assertEquals(0, new RecommendFriendComparator().compare(first, second));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void conversationsSortNewestFirstIncludingGmtTimesOfType7() {
        // Type 1 conversations carry month-day text with an hour and minute; this one is the
        // earliest of the three distinct times.
        Conversation older = conversation(1, "03月15日 14:30");
        Conversation newest = conversation(1, "03月16日 09:00");
        // Type 7 (offline event chat) keeps Date.toString() text: 15 March 20:00.
        Conversation middle = conversation(7, new Date(120, 2, 15, 20, 0).toString());
        // Times in the same minute keep their order.
        Conversation sameMinute = conversation(1, "03月15日 14:30");
        // older is placed before sameMinute in the input, so their relative order after sorting
        // shows that equal times are left as they were.
        List<Conversation> list = new ArrayList<Conversation>(Arrays.asList(older, sameMinute, newest, middle));
        Collections.sort(list, new TimeMessageComparator());
        // The Date-text conversation of type 7 lands between the two type-1 days, so both formats
        // are compared on one time scale rather than as plain strings.
        assertEquals(Arrays.asList(newest, middle, older, sameMinute), list);
    }
}
