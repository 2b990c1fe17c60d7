/*
 * Reacting user with label, name and avatar URL; getKey and setKey read and write the name instead
 * of the inherited key field.
 */
package com.taltario.pi.solo.camera.common.social.model;

import java.net.URL;

public class ReactionUser extends SocialItem {

  private String name;
  private URL avatarUrl;

  public ReactionUser(String label, String name, URL url) {
    this.label = label;
    this.name = name;
    this.avatarUrl = url;
  }

  @Override
  public String getKey() {
    return name;
  }

  @Override
  public void setKey(String key) {
    this.name = key;
  }
}
