package com.callanex.streamlab;

import java.util.Comparator;

/**
 * Mode 0 orders EpgProgram by ascending start time. Any other mode orders CidrEntry by descending prefix
 * length.
 */
public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int n) {
        this.mode = n;
    }

    @Override
    public final int compare(Object object, Object object2) {
        int n = this.mode;
        if (n != 0) {
            CidrEntry cidrEntry = (CidrEntry)object;
            CidrEntry cidrEntry2 = (CidrEntry)object2;
            // The arguments are swapped so longer, more specific prefixes sort first, e.g. /24
            // before /16.
            return Integer.compare(cidrEntry2.prefixLength, cidrEntry.prefixLength);
        }
        EpgProgram entry = (EpgProgram)object;
        EpgProgram entry2 = (EpgProgram)object2;
        return Long.compare(entry.start, entry2.start);
    }
}
