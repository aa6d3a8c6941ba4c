/*
 * Empty holder types; neither this class nor its nested permission class declares any member.
 */
package jp.jalvedor.android.railwaymap;

public final class Manifest {
  public static final class permission {
  }
}
