/*
 * Plain holder read by BlurProcessor.blur; all three fields start at 0.
 */
package effect.blur.image.core;

/**
 * The size of the blurred result and the blur radius in pixels.
 */
public class BlurParams {
    public int width;
    public int height;
    public int radius;
}
