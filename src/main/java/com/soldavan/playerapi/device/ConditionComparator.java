/*
 * Orders conditions by ascending sequence, by subtracting one sequence from the other.
 */
package com.soldavan.playerapi.device;

import java.util.Comparator;

public class ConditionComparator implements Comparator<Condition> {
    @Override
    public int compare(Condition lhs, Condition rhs) {
        return lhs.getSequence() - rhs.getSequence();
    }
}
