package calnorex.abeasy.comparator;

import calnorex.abeasy.model.RecommendFriend;

import java.util.Comparator;

/**
 * Orders friends by getTimes() from highest to lowest; equal counts keep their order.
 */
public class RecommendFriendComparator implements Comparator<RecommendFriend> {
    @Override
    public int compare(RecommendFriend lhs, RecommendFriend rhs) {
        return Integer.compare(rhs.getTimes(), lhs.getTimes());
    }
}
