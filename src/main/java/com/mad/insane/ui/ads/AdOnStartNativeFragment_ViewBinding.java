/*
 * Connects AdOnStartNativeFragment to its inflated view. The constructor looks up each required
 * view, stores it in the target's fields and attaches click listeners to the background and close
 * views that call target.close(). unbind undoes this once.
 */
package com.mad.insane.ui.ads;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.appodeal.ads.NativeMediaView;
import com.mad.insane.R;

public class AdOnStartNativeFragment_ViewBinding implements Unbinder {
  private AdOnStartNativeFragment target;

  /**
   * Kept, like the next field, so unbind can detach the click listener it set.
   */
  private View view2131230758;

  private View view2131230788;

  @UiThread
  public AdOnStartNativeFragment_ViewBinding(final AdOnStartNativeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type, naming
    // the field in the message.
    target.title = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'title'", TextView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.textDescription, "field 'text'", TextView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.openBtn, "field 'button'", Button.class);
    target.mediaView = Utils.findRequiredViewAsType(source, R.id.mediaHeader, "field 'mediaView'", NativeMediaView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.imageLogo, "field 'icon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.background, "method 'close'");
    view2131230758 = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession before
    // forwarding to close().
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view2131230788 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdOnStartNativeFragment target = this.target;
    // A second unbind throws, because target is nulled right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.text = null;
    target.button = null;
    target.mediaView = null;
    target.icon = null;

    view2131230758.setOnClickListener(null);
    view2131230758 = null;
    view2131230788.setOnClickListener(null);
    view2131230788 = null;
  }
}
