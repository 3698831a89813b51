/*
 * Location source kinds; Unknown is declared first, so its ordinal is zero.
 */
package ai.hybrid.places.models;

import java.io.Serializable;

public enum LocType implements Serializable {
  Unknown, GPS, IP, User
}
