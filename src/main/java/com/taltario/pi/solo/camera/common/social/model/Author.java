/*
 * Social user with name, username and profile URL. Its id lives in the inherited label field, so
 * setId and setLabel write the same value and getId equals getLabel.
 */
package com.taltario.pi.solo.camera.common.social.model;

import java.net.URL;

public class Author extends SocialItem {

  private String name;
  private String username;
  private URL profileUrl;

  public Author() {
  }

  /**
   * The label argument is the id that getId later returns.
   */
  public Author(String label, String name) {
    this.label = label;
    this.name = name;
  }

  public void setProfileUrl(URL profileUrl) {
    this.profileUrl = profileUrl;
  }

  public String getName() {
    return name;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public URL getProfileUrl() {
    return profileUrl;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The Graph id, kept as the label. */
  public String getId() {
    return label;
  }

  public void setId(String id) {
    this.label = id;
  }

  /**
   * Returns the same URL as getProfileUrl; no separate picture field exists.
   */
  public URL getPictureUrl() {
    return profileUrl;
  }
}
