/*
 * Two fixed integer constants, given as literals rather than R references.
 */
package app.core;

public final class ArrayIds
{
  public static final int arrayIdA = 2131099786;
  public static final int arrayIdB = 2131099787;
}
