package com.evdevio.walnut.app.summary;

import listing.EntryList;
import model.Entry;

/**
 * Keeps every entry, null included, since accept ignores its argument.
 */
public final class AcceptAllFilter implements EntryList.Filter {
    @Override
    public final boolean accept(Entry entry) {
        return true;
    }
}
