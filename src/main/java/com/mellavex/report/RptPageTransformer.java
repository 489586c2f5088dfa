/*
 * transformPage receives each page's offset from the current page: 0 is the shown page, -1 a full
 * page to the left and 1 a full page to the right. Pages beyond either side are hidden, and pages
 * from -1 to 0 are reset to normal.
 */
package com.mellavex.report;

import android.view.View;

import com.esenutil.EsenViewPager;

/**
 * Depth transition between report pages: the page moving out to the left slides away normally,
 * the page on the right stays in place while it fades and shrinks.
 */
public class RptPageTransformer implements EsenViewPager.PageTransformer {

  private static final float MIN_SCALE = 0.75f;

  public RptPageTransformer() {
  }

  @Override
  public void transformPage(View page, float position) {
    // Off-screen pages only get alpha 0; their other properties keep their last values.
    if (position < -1 || position > 1) {
      // off screen
      page.setAlpha(0f);
    } else if (position <= 0) {
      // All four properties are reset because the page may come back from the shrunken right-hand
      // state.
      page.setAlpha(1f);
      page.setTranslationX(0f);
      page.setScaleX(1f);
      page.setScaleY(1f);
    } else {
      page.setAlpha(1 - position);
      // counter the default slide so the page stays in place
      page.setTranslationX(page.getWidth() * -position);
      // At position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and alpha is 0.5, reaching 0.75 and
      // fully transparent at position 1.
      float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
      page.setScaleX(scale);
      page.setScaleY(scale);
    }
  }
}
