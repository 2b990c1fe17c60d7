/*
 * Paging state for a cursor or link page: before and after markers plus limit and offset. isUsable
 * decides from the type and the after marker whether another page can be fetched.
 */
package com.taltario.pi.solo.camera.common.social.model;

public class PagingInfo extends SocialItem {
  private String before;
  private String after;
  private PagingInfo.PagingType type;

  private int limit;
  private int offset;

  /**
   * Protected full constructor for subclasses; it is the only way to choose PAGING_LINK or nonzero
   * limit and offset.
   */
  protected PagingInfo(String label, PagingType pagingType, int limit, int offset, String before, String after) {
    this.label = label;
    this.before = before;
    this.after = after;

    this.type = pagingType;
    this.limit = limit;
    this.offset = offset;
  }

  /**
   * Fixes type to PAGING_CURSOR with limit and offset 0.
   */
  public PagingInfo(String label, String before, String after) {
    this(label, PagingType.PAGING_CURSOR, 0, 0, before, after);
  }

  public String getBefore() {
    return before;
  }

  public String getAfter() {
    return after;
  }

  /**
   * Both types answer alike: usable only when after is non-null, so a cursor page with after abc
   * is usable and one with after null is not; before is ignored. A null type throws
   * NullPointerException at the switch.
   */
  public boolean isUsable() {
    boolean canPage = true;
    switch (type) {
      case PAGING_CURSOR:
        if (after == null) canPage = false;
        break;
      case PAGING_LINK:
        if (after == null) canPage = false;
        break;
      // Unreachable with the two current constants; any constant added later counts as not usable.
      default:
        canPage = false;
    }

    return canPage;
  }

  public enum PagingType {
    PAGING_CURSOR,
    PAGING_LINK,
  }
}
