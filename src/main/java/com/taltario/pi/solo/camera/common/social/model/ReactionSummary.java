/*
 * Count and user list for one reaction type. Equality and hash code depend only on the type, so
 * two summaries of the same type match as set or map keys whatever their counts or users.
 */
package com.taltario.pi.solo.camera.common.social.model;

import com.google.common.collect.Lists;

import java.util.List;

public class ReactionSummary {

  private int count;
  /**
   * Starts empty; setUsers swaps in the caller's list, which addUser then appends to.
   */
  private List<ReactionUser> users = Lists.newArrayList();
  private ReactionType type;

  public ReactionSummary(ReactionType type) {
    this.type = type;
  }

  public ReactionType getType() {
    return type;
  }

  /**
   * Set independently of the users list, so it need not equal its size.
   */
  public void setCount(int count) {
    this.count = count;
  }

  public void addUser(ReactionUser user) {
    users.add(user);
  }

  public void setUsers(List<ReactionUser> users) {
    this.users = users;
  }

  public int getCount() {
    return count;
  }

  public List<ReactionUser> getUsers() {
    return users;
  }

  @Override
  public boolean equals(Object obj) {
    boolean typeEqual = false;
    if (obj instanceof ReactionSummary) {
      // Throws NullPointerException when the other summary's type is null; a null type here simply
      // gives false.
      typeEqual = ((ReactionSummary) obj).getType().equals(type);
    }
    return typeEqual;
  }

  @Override
  public int hashCode() {
    // A null type makes this throw NullPointerException.
    return type.hashCode();
  }

  public static enum ReactionType {
    REACTION_LIKE,
    REACTION_LOVE,
    REACTION_WOW,
    REACTION_HAHA,
    REACTION_SAD,
    REACTION_ANGRY,
    REACTION_THANKFUL
  }
}
