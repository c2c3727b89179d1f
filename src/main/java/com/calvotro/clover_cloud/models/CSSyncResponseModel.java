package com.calvotro.clover_cloud.models;

import java.util.List;

/**
 * Sync host answer. success means a pushed page was taken; otherwise it is a page of the pull,
 * where next_page 0 (or total_pages 0) marks the last one.
 */
public class CSSyncResponseModel {

    private boolean success;
    private int total_pages;
    private int next_page;
    private List<CSSyncCommitModel> commits;

    public boolean isSuccess() {
        return success;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public int getNext_page() {
        return next_page;
    }

    public List<CSSyncCommitModel> getCommits() {
        return commits;
    }
}
