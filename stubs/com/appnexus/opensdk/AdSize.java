// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

/** An ad size in dp. */
public class AdSize {
  private final int width, height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() { return width; }
  public int getHeight() { return height; }
}
