/*
 * Social comment built in one step from a key, author, message and time; the key is stored in the
 * inherited label, not in key.
 */
package com.taltario.pi.solo.camera.common.social.model;

import java.util.Date;

public class Comment extends SocialItem {

  private Date createdAt;
  private String message;

  private Author author;

  public Comment(String key, Author author, String message, Date time) {
    this.label = key;
    this.createdAt = time;
    this.message = message;
    this.author = author;
  }

  public String getMessage() {
    return message;
  }

  public Author getAuthor() {
    return author;
  }
}
