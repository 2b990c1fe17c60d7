/*
 * Plain holder for a panorama media item: a url, a projection of wide-angle or equirectangular,
 * and a title that getDescription also returns.
 */
package com.taltario.pi.solo.camera.common.social;

public class PanoramaMedia {

  private String url;
  private Projection projection;
  private String title;

  public String getUrl() {
    return url;
  }

  public void setProjection(Projection projection) {
    this.projection = projection;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() { return title; }

  public Projection getProjection() {
    return projection;
  }

  /**
   * The static modifier is implied for nested enums, so it changes nothing here.
   */
  public static enum Projection {
    WIDE_ANGLE,
    EQUIRECTANGULAR,
  }

  /** The text the user wrote for the broadcast, kept as the title. */
  public String getDescription() {
    return title;
  }
}
