/*
 * Four public int compile-time constants; the abstract class cannot be instantiated directly.
 */
package d;

public abstract class ResourceIds {
  public static final int resIdFirst = 2131951620;
  public static final int resIdSecond = 2131952149;
  public static final int resIdThird = 2131952161;
  public static final int resIdFourth = 2131952162;
}
