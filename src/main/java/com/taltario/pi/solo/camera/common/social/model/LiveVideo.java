/*
 * Mutable snapshot of a live broadcast: type, start time, title, description, like and view
 * counts, per-type reaction summaries and the latest comment page. The id is kept in the inherited
 * label field. Reactions are keyed by ReactionType, so adding a second summary of one type
 * replaces the first.
 */
package com.taltario.pi.solo.camera.common.social.model;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

public class LiveVideo extends SocialItem {

  private LiveType type;
  /**
   * Defaults to the moment of construction, so getStartTime is non-null unless setStartTime(null)
   * is called.
   */
  private Date startTime = new Date();
  private String title;
  private String description;

  private int likeCount;
  private int viewCount;

  /**
   * getReactions returns this map itself, so changes callers make to it show here.
   */
  private Map<ReactionSummary.ReactionType, ReactionSummary> reactions = Maps.newHashMap();
  /**
   * Null until setComments or addComments is called.
   */
  private CommentPage comments;

  public void setLikeCount(int likeCount) {
    this.likeCount = likeCount;
  }

  public void setComments(CommentPage comments) {
    this.comments = comments;
  }

  public void setType(LiveType type) {
    this.type = type;
  }

  public void addReaction(ReactionSummary reactionInfo) {
    // put replaces any earlier summary of the same type; LIKE summaries with counts 3 then 5 leave
    // one entry counting 5. A null argument throws NullPointerException at getType.
    this.reactions.put(reactionInfo.getType(), reactionInfo);
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public void setViewCount(int viewCount) {
    this.viewCount = viewCount;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String details) {
    this.title = details;
  }

  public int getLikeCount() {
    return likeCount;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getViewCount() {
    return viewCount;
  }

  public Map<ReactionSummary.ReactionType, ReactionSummary> getReactions() {
    return reactions;
  }

  public Date getStartTime() {
    return startTime;
  }

  public CommentPage getComments() {
    return comments;
  }

  /** The Graph id, kept as the label. */
  public String getId() {
    return label;
  }

  public void setId(String id) {
    this.label = id;
  }

  /** Each refresh brings the comments of its own time window, which replace the last ones. */
  public void addComments(CommentPage comments) {
    setComments(comments);
  }

  public enum LiveType {
    LIVE_TYPE_FRIEND,
    LIVE_TYPE_GROUP,
    LIVE_TYPE_PAGE,
    LIVE_TYPE_EVENT,
    LIVE_TYPE_PRIVACY_PUBLIC,
    LIVE_TYPE_PRIVACY_FRIENDS,
    LIVE_TYPE_PRIVACY_ONLY_ME,
  }
}
