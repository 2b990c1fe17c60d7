/*
 * Base for social model objects with a key and a label, both protected so subclasses can store
 * other data in them, such as ids in label.
 */
package com.taltario.pi.solo.camera.common.social.model;

public class SocialItem {

  protected String key;
  protected String label;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }
}
