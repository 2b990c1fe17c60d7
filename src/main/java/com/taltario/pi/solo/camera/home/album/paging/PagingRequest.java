/*
 * Describes the next page to fetch in one of two forms: a numeric offset with a limit, or a pair
 * of page links with a limit. The constructor used fixes the type.
 */
package com.taltario.pi.solo.camera.home.album.paging;

public class PagingRequest {

    public enum PagingType {
        PAGING_CURSOR,
        PAGING_LINK
    }

    private PagingType type;
    private int limit;
    private int offset;
    private boolean hasMore;
    private String pageLink;
    private String nextLink;

    /**
     * The cursor form leaves both links null, so getNextLink returns null for it.
     */
    public PagingRequest(int limit, int offset, boolean hasMore) {
        this.limit = limit;
        this.offset = offset;
        this.hasMore = hasMore;
        this.type = PagingType.PAGING_CURSOR;
    }

    /**
     * The link form leaves offset at 0, so getOffset returns 0 for it.
     */
    public PagingRequest(String pageLink, String nextLink, int limit, boolean hasMore) {
        this.pageLink = pageLink;
        this.nextLink = nextLink;
        this.limit = limit;
        this.hasMore = hasMore;
        this.type = PagingType.PAGING_LINK;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getOffset() {
        return this.offset;
    }

    public String getNextLink() {
        return this.nextLink;
    }

    public boolean hasMore() {
        return this.hasMore;
    }
}
