/*
 * Pairs one page of media items with the paging request for the next fetch; a result built from
 * items alone reports no further pages.
 */
package com.taltario.pi.solo.camera.home.album.paging;

import java.util.List;

import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

public class PagedResult<T extends PiSoloMediaFile> {

    protected PagingRequest paging;
    protected List<T> items;

    public PagedResult(PagingRequest paging, List<T> items) {
        this.paging = paging;
        this.items = items;
    }

    public PagedResult(List<T> items) {
        this(null, items);
    }

    public boolean hasMorePages() {
        // A null paging, as left by the one-argument constructor, counts as no more pages.
        return paging != null && paging.hasMore();
    }

    public PagingRequest getPaging() {
        return paging;
    }

    public List<T> getItems() {
        return items;
    }
}
