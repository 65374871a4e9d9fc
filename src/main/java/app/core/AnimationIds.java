/*
 * Three fixed integer constants, given as literals rather than R references.
 */
package app.core;

public final class AnimationIds
{
  public static final int animIdA = 2130771997;
  public static final int animIdB = 2130771998;
  public static final int animIdC = 2130772003;
}
