/*
 * Holds a chaining rule as plain data: a growing list of criteria that pick the parent message,
 * and two outcome holders, each with its own parent and child override lists. The rule is filled
 * by appending criteria and setting the two outcomes. It is read elsewhere; for example, ShortSms
 * reads the selections and checks the no-match child overrides for a delete. Every getter hands
 * out the live list or object, so a change made through it changes the rule itself.
 */
package com.evdevio.walnut.app.components;

import java.util.ArrayList;

/**
 * How a parsed message is linked to an earlier one (its parent): the criteria that select the
 * parent, and what to change on parent and child when one is found (parent match) or not
 * (parent no match).
 */
public class ChainingRule {
    /**
     * Criteria are kept in the order they were added, and duplicates are kept too, since nothing
     * here checks for them.
     */
    private final ArrayList<MatchingCriteria> mParentSelections = new ArrayList<>();
    /**
     * Stays null until setParentMatch is called, and likewise for mParentNoMatch below, so readers
     * must check for null first, as ShortSms.shouldDeleteChild does for the no-match side.
     */
    private ParentMatchStatus mParentMatch;
    private ParentMatchStatus mParentNoMatch;

    public void updateParentSelections(MatchingCriteria criteria) {
        // Appends without copying, so later changes to the passed criterion show up in the rule.
        mParentSelections.add(criteria);
    }

    public ArrayList<MatchingCriteria> getParentSelections() {
        return mParentSelections;
    }

    public ParentMatchStatus getParentMatch() {
        return mParentMatch;
    }

    public void setParentMatch(ParentMatchStatus parentMatch) {
        mParentMatch = parentMatch;
    }

    public ParentMatchStatus getParentNoMatch() {
        return mParentNoMatch;
    }

    public void setParentNoMatch(ParentMatchStatus parentNoMatch) {
        mParentNoMatch = parentNoMatch;
    }

    /**
     * One criterion: a parent field compared with a child field (or a value), and the overrides
     * it asks for.
     */
    public static class MatchingCriteria {
        private String mParentField;
        private String mChildField;
        private boolean mOverrideDeleted;
        private boolean mOverrideIncomplete;
        private String mMatchType;
        // 0 : none, 1 : contains, 2 : exact, 3 : none of (for the deleted and pattern_UID fields)
        private int mSelectionFilter;
        /**
         * Starts at -1, and only setMatchValue replaces it, so a criterion built without a value
         * reports -1.
         */
        private long mMatchValue = -1;

        public String getParentField() {
            return mParentField;
        }

        public void setParentField(String parentField) {
            mParentField = parentField;
        }

        public String getChildField() {
            return mChildField;
        }

        public void setChildField(String childField) {
            mChildField = childField;
        }

        public boolean isOverrideDeleted() {
            return mOverrideDeleted;
        }

        public void setOverrideDeleted(boolean overrideDeleted) {
            mOverrideDeleted = overrideDeleted;
        }

        public boolean isOverrideIncomplete() {
            return mOverrideIncomplete;
        }

        public void setOverrideIncomplete(boolean overrideIncomplete) {
            mOverrideIncomplete = overrideIncomplete;
        }

        public String getMatchType() {
            return mMatchType;
        }

        public void setMatchType(String matchType) {
            mMatchType = matchType;
        }

        public int getSelectionFilter() {
            return mSelectionFilter;
        }

        public void setSelectionFilter(int selectionFilter) {
            mSelectionFilter = selectionFilter;
        }

        public long getMatchValue() {
            return mMatchValue;
        }

        public void setMatchValue(long matchValue) {
            mMatchValue = matchValue;
        }
    }

    /**
     * The overrides for the parent and for the child in one outcome. Both lists are never null.
     */
    public static class ParentMatchStatus {
        /**
         * Both lists are only appended to, and their getters return them live, in insertion order.
         */
        private final ArrayList<MatchingCriteria> mParentOverride = new ArrayList<>();
        private final ArrayList<MatchingCriteria> mChildOverride = new ArrayList<>();

        public void updateParentOverride(MatchingCriteria criteria) {
            mParentOverride.add(criteria);
        }

        public ArrayList<MatchingCriteria> getParentOverride() {
            return mParentOverride;
        }

        public void updateChildOverride(MatchingCriteria criteria) {
            mChildOverride.add(criteria);
        }

        public ArrayList<MatchingCriteria> getChildOverride() {
            return mChildOverride;
        }
    }
}
