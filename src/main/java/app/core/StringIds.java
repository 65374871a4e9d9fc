package app.core;

/**
 * Literal identifiers that must match the generated resource table of the same build.
 */
public final class StringIds
{
  public static final int stringIdA = 2131492864;
  public static final int stringIdB = 2131492865;
}
