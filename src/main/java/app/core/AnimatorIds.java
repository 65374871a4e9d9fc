/*
 * One fixed integer constant, given as a literal rather than an R reference.
 */
package app.core;

public final class AnimatorIds
{
  public static final int animatorIdA = 2130968579;
}
