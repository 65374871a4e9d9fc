/*
 * One fixed integer constant, given as a literal rather than an R reference.
 */
package app.core;

public final class StyleIds
{
  public static final int styleIdA = 2131558400;
}
