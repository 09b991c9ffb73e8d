/*
 * Holds one resource identifier as an integer compile-time constant.
 */
package app.res;

public final class ResourceIdsA {

  public static final int resourceId = 0x7F080001;

}
