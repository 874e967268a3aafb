/*
 * Immutable pair of search id and idea id that NetUtils adds to each report; either value may be
 * null.
 */
package com.elvenor.advlib.__remote__.ui.incite;

/**
 * Names the ad that a report is about.
 */
public class TraceRcvBean {

    private final String searchId;
    private final String ideaId;

    public TraceRcvBean(String searchId, String ideaId) {
        this.searchId = searchId;
        this.ideaId = ideaId;
    }

    public String getSearchId() {
        return searchId;
    }

    public String getIdeaId() {
        return ideaId;
    }
}
