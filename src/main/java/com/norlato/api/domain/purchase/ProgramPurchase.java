/*
 * Models a program purchase read from JSON by Gson, mapping snake_case keys onto fields through
 * SerializedName. Completion is derived from the raw state string. Equality and hashing both rest
 * on the id alone, so two instances with the same id count as one in sets and maps even when their
 * other fields differ.
 */
package com.norlato.api.domain.purchase;

import com.google.gson.annotations.SerializedName;

/*****************************************
 * Program purchase information 
 *****************************************/
public final class ProgramPurchase {
  
  /*****************************************
   * Constants
   *****************************************/
  
  /** Completed state flag */
  private static final String STATE_COMPLETED = "completed";
  
  /*****************************************
   * Fields
   *****************************************/
  
  private String id;
  private String state;
  
  @SerializedName("program_id")
  private String programId;
  
  @SerializedName("remaining_in_words")
  private String remainingTime;
  
  @SerializedName("current")
  private boolean isCurrent;

  @SerializedName("auto_renewable")
  private boolean isRecurring;

  /*****************************************
   * Getters
   *****************************************/
  
  /**
   * Check if program completed
   * 
   * @return boolean
   */
  public boolean isCompleted() {
    // Calling equals on the constant keeps this null-safe: a missing state yields false rather
    // than an exception.
    return STATE_COMPLETED.equals(state);
  }
  
  /**
   * Check if program is current
   * 
   * @return boolean
   */
  public boolean isCurrent() {
    return isCurrent;
  }

  /*****************************************
   * Object overrides
   *****************************************/
  
  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || this.getClass() != o.getClass()) return false;

    final ProgramPurchase that = (ProgramPurchase) o;

    // Two purchases are equal when both ids are null or both are equal strings; every other field
    // is ignored.
    return !(id != null ? !id.equals(that.id) : that.id != null);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode() {
    // Matches equals by hashing only the id, with 0 for a null id.
    return id != null ? id.hashCode() : 0;
  }
  
}
