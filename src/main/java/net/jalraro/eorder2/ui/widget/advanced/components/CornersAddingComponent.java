/*
 * Gives a view, or returns, a rounded-rectangle background built from the rounded_corners_bg
 * drawable, with the given corner radius in pixels and a fill color. Either way the drawable is
 * mutated first, so the new radius and color do not reach other users of that resource.
 */
package net.jalraro.eorder2.ui.widget.advanced.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import net.jalraro.eorder2.R;

public class CornersAddingComponent {
  public static void addCornersToView(final float radiusPx, final int backgroundColor, final View view) {
    try {
      view.setBackgroundResource(R.drawable.rounded_corners_bg);
      // The cast assumes the resource is a GradientDrawable; any failure here is caught and only
      // printed, leaving the view's background as the plain resource.
      final GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) view.getBackground()).mutate();
      drawable.setCornerRadius(radiusPx);
      drawable.setColor(backgroundColor);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static GradientDrawable getCornerDrawable(final Context context, final float radiusPx, final int backgroundColor) {
    // Unlike addCornersToView, any exception here, such as a failed cast, reaches the caller.
    final GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) context.getResources().getDrawable(R.drawable.rounded_corners_bg)).mutate();
    drawable.setCornerRadius(radiusPx);
    drawable.setColor(backgroundColor);
    return drawable;
  }
}
