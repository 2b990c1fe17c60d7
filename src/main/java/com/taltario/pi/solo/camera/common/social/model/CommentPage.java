/*
 * PagedResult of Comment items plus a total count that stays 0 until setTotalCount is called.
 */
package com.taltario.pi.solo.camera.common.social.model;

import java.util.List;

public class CommentPage extends PagedResult<Comment> {

  private int totalCount;

  /**
   * Paging is null here, so hasNextPage is always false.
   */
  public CommentPage(List<Comment> contents) {
    super(contents);
  }

  public CommentPage(List<Comment> contents, PagingInfo paging) {
    // Arguments reach the superclass in paging-then-contents order.
    super(paging, contents);
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public int getTotalCount() {
    return totalCount;
  }
}
