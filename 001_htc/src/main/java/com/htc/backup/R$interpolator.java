package com.htc.backup;

/**
 * These are interpolator resource ids, loaded with AnimationUtils.loadInterpolator, not
 * interpolator objects.
 */
public final class R$interpolator {
  public static final int accelerate_cubic = 0x7f060000;
  public static final int decelerate_cubic = 0x7f060001;
  public static final int decelerate_quint = 0x7f060002;
  public static final int trim_end_interpolator = 0x7f060003;
  public static final int trim_start_interpolator = 0x7f060004;
}
