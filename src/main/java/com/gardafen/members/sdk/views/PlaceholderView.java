/*
 * A plain View with no drawing or sizing of its own.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;

public final class PlaceholderView extends View {
  public PlaceholderView(Context context) {
    super(context);
  }
}
