/*
 * Supplies quartic, quadratic and cubic easing curves as TimeInterpolator constants. Each curve
 * maps an input time in 0..1 to progress that starts at 0 and ends at 1. Every curve uses the
 * classic form with start b=0, change c=1 and duration d, so only t varies.
 */
package net.ixraren.ui.GlowPadBackport;

import net.ixraren.ui.GlowPadBackport.util.TimeInterpolator;

class Ease {

  static class Quart {
    public static final TimeInterpolator easeIn = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 1;
        // t to the fourth power gives a slow start; for example, 0.5 gives 0.0625.
        return c * (t /= d) * t * t * t + b;
      }
    };

    public static final TimeInterpolator easeOut = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 1;
        // Computes 1-(t-1)^4, which mirrors easeIn; for example, 0.5 gives 1-0.0625=0.9375.
        return -c * ((t = t / d - 1) * t * t * t - 1) + b;
      }
    };

    public static final TimeInterpolator easeInOut = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        // Setting d=0.5 rescales time to 0..2, so each half of the input runs a complete in or out
        // curve.
        float d = 0.5f;
        // In the first half, t=0.25 becomes 0.5 and gives 0.5*0.0625=0.03125. In the second half,
        // t=0.75 becomes 1.5, shifts to -0.5, and gives -0.5*(0.0625-2)=0.96875.
        if ((t /= d) < 1)
          return c / 2 * t * t * t * t + b;
        return -c / 2 * ((t -= 2) * t * t * t - 2) + b;
      }
    };
  }

  static class Quad {
    public static final TimeInterpolator easeIn = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 1;
        // t squared; for example, 0.5 gives 0.25.
        return c * (t /= d) * t + b;
      }
    };

    public static final TimeInterpolator easeOut = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 1;
        // -t(t-2) equals t(2-t); for example, 0.5 gives 0.75.
        return -c * (t /= d) * (t - 2) + b;
      }
    };

    public static final TimeInterpolator easeInOut = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 0.5f;
        if ((t /= d) < 1)
          return c / 2 * t * t + b;
        // Here --t shifts the rescaled time into 0..1. For example, t=0.75 becomes 1.5, then 0.5,
        // and gives -0.5*(0.5*-1.5-1)=0.875.
        return -c / 2 * ((--t) * (t - 2) - 1) + b;
      }
    };
  }

  static class Cubic {
    public static final TimeInterpolator easeIn = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 1;
        // t cubed; for example, 0.5 gives 0.125.
        return c * (t /= d) * t * t + b;
      }
    };

    public static final TimeInterpolator easeOut = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 1;
        // (t-1)^3+1; for example, 0.5 gives 0.875.
        return c * ((t = t / d - 1) * t * t + 1) + b;
      }
    };

    public static final TimeInterpolator easeInOut = new TimeInterpolator() {
      public float getInterpolation(float time) {
        float t = time;
        float b = 0;
        float c = 1;
        float d = 0.5f;
        if ((t /= d) < 1)
          return c / 2 * t * t * t + b;
        // For example, t=0.75 rescales to 1.5, shifts to -0.5, and gives 0.5*(-0.125+2)=0.9375.
        return c / 2 * ((t -= 2) * t * t + 2) + b;
      }
    };
  }
}
