package com.taltevik.jss.domain;

import java.util.List;

/**
 * One page of a bucket listing; when hasNext is set, nextMarker starts the next page.
 */
public class ObjectListing {

    private List<ObjectSummary> objectSummaries;
    private boolean hasNext;
    private String nextMarker;

    public List<ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public void setObjectSummaries(List<ObjectSummary> objectSummaries) {
        this.objectSummaries = objectSummaries;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public String getNextMarker() {
        return nextMarker;
    }

    public void setNextMarker(String nextMarker) {
        this.nextMarker = nextMarker;
    }
}
