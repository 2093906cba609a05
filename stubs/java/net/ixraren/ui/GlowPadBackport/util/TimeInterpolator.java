/*
 * Stand-in for the glow-pad widget library's TimeInterpolator (net.ixraren.ui.GlowPadBackport.util), which no
 * registry serves: maps elapsed time in [0,1] to animation progress. Sends nothing anywhere.
 */
package net.ixraren.ui.GlowPadBackport.util;

public interface TimeInterpolator {
    float getInterpolation(float input);
}
