/*
 * Binds the views of the activity_bind layout to typed fields. inflate builds the view hierarchy
 * and passes its root to bind, which looks up each required child by id. bind either returns a
 * binding that holds all five views or throws, naming the first one it could not find.
 */
package com.elnotra.screentime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotra.screentime.R;

public final class ActivityBindBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatButton btnGenerateBindCode;

  @NonNull
  public final AppCompatButton btnRefreshChildren;

  @NonNull
  public final LinearLayout layoutChildrenButtons;

  @NonNull
  public final TextView tvBindCodeBig;

  @NonNull
  public final TextView tvBindStatus;

  /**
   * Private, so bind is the only caller and runs only after every lookup has succeeded; a binding
   * therefore never holds a null view.
   */
  private ActivityBindBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatButton btnGenerateBindCode, @NonNull AppCompatButton btnRefreshChildren,
      @NonNull LinearLayout layoutChildrenButtons, @NonNull TextView tvBindCodeBig,
      @NonNull TextView tvBindStatus) {
    this.rootView = rootView;
    this.btnGenerateBindCode = btnGenerateBindCode;
    this.btnRefreshChildren = btnRefreshChildren;
    this.layoutChildrenButtons = layoutChildrenButtons;
    this.tvBindCodeBig = tvBindCodeBig;
    this.tvBindStatus = tvBindStatus;
  }

  /**
   * Returns the same ScrollView that bind was given; the binding only points into that hierarchy
   * and builds no views of its own.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attaching is always
    // false here and is done by hand below, so bind receives the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_bind, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.btnGenerateBindCode;
      AppCompatButton btnGenerateBindCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateBindCode == null) {
        break missingId;
      }

      id = R.id.btnRefreshChildren;
      AppCompatButton btnRefreshChildren = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshChildren == null) {
        break missingId;
      }

      id = R.id.layoutChildrenButtons;
      LinearLayout layoutChildrenButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutChildrenButtons == null) {
        break missingId;
      }

      id = R.id.tvBindCodeBig;
      TextView tvBindCodeBig = ViewBindings.findChildViewById(rootView, id);
      if (tvBindCodeBig == null) {
        break missingId;
      }

      id = R.id.tvBindStatus;
      TextView tvBindStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBindStatus == null) {
        break missingId;
      }

      // The layout's root must be a ScrollView, or this cast throws ClassCastException.
      return new ActivityBindBinding((ScrollView) rootView, btnGenerateBindCode, btnRefreshChildren,
          layoutChildrenButtons, tvBindCodeBig, tvBindStatus);
    }
    // Example: if tvBindCodeBig is absent, the three earlier lookups succeed and id still holds
    // R.id.tvBindCodeBig. getResourceName then yields a name such as
    // com.elnotra.screentime:id/tvBindCodeBig for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
