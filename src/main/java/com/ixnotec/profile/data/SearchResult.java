/*
 * Groups a QueueIndex and a list of Metadata, both created with the object and never reassigned,
 * so their getters never return null.
 */
package com.ixnotec.profile.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SearchResult {
    private QueueIndex queueIndex = new QueueIndex();
    private List<Metadata> metadata = new ArrayList<>();
    private Map<String, Object> extras = new HashMap<>();


    public final QueueIndex getQueueIndex() {
        return queueIndex;
    }

    public final List<Metadata> getMetadata() {
        return metadata;
    }
}
