/*
 * Generic page of items with optional paging info; a next page exists only when paging is present
 * and PagingInfo.isUsable agrees.
 */
package com.taltario.pi.solo.camera.common.social.model;

import java.util.List;

public class PagedResult<T> {
  protected PagingInfo paging;
  protected List<T> items;

  public PagedResult(PagingInfo paging, List<T> contents) {
    this.paging = paging;
    this.items = contents;
  }

  public PagedResult(List<T> contents) {
    this(null, contents);
  }

  public boolean hasNextPage() {
    // The null check comes first, so a page built without paging answers false instead of
    // throwing.
    return paging != null && paging.isUsable();
  }

  public PagingInfo getPaging() {
    return paging;
  }

  public List<T> getItems() {
    return items;
  }
}
