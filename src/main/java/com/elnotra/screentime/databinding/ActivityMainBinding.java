/*
 * Holds typed references to the nine views of the activity_main layout: five buttons and four text
 * views. inflate creates the hierarchy and then calls bind. bind resolves every id in a fixed
 * order and builds the binding only when all nine are found; otherwise it throws with the missing
 * view's resource name. Callers use getRoot as the content view and the public fields to reach
 * each control.
 */
package com.elnotra.screentime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotra.screentime.R;

/**
 * The fields are final and set once by the private constructor, so they keep pointing at the views
 * of the hierarchy that was bound for the whole life of the binding.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatButton btnBindParent;

  @NonNull
  public final AppCompatButton btnOpenWizard;

  @NonNull
  public final AppCompatButton btnParentMode;

  @NonNull
  public final AppCompatButton btnStartMonitor;

  @NonNull
  public final AppCompatButton btnTestQuizOverlay;

  @NonNull
  public final TextView tvHeroMetric;

  @NonNull
  public final TextView tvServiceBadge;

  @NonNull
  public final TextView tvStatusSummary;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only from bind, after all nine lookups have returned non-null views.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull AppCompatButton btnBindParent,
      @NonNull AppCompatButton btnOpenWizard, @NonNull AppCompatButton btnParentMode,
      @NonNull AppCompatButton btnStartMonitor, @NonNull AppCompatButton btnTestQuizOverlay,
      @NonNull TextView tvHeroMetric, @NonNull TextView tvServiceBadge,
      @NonNull TextView tvStatusSummary, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBindParent = btnBindParent;
    this.btnOpenWizard = btnOpenWizard;
    this.btnParentMode = btnParentMode;
    this.btnStartMonitor = btnStartMonitor;
    this.btnTestQuizOverlay = btnTestQuizOverlay;
    this.tvHeroMetric = tvHeroMetric;
    this.tvServiceBadge = tvServiceBadge;
    this.tvStatusSummary = tvStatusSummary;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment; the caller must place
    // getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so that inflate returns the layout's root. Attaching through
    // LayoutInflater would return the parent instead, and bind would then search the wrong
    // hierarchy.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When this is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in alphabetical order of id name. When several views are missing, only the first
    // in that order is reported: if btnOpenWizard and tvTitle are both absent, the message names
    // btnOpenWizard. Each result is cast to the declared type, so a view of another class with the
    // same id throws ClassCastException, not this error.
    missingId: {
      id = R.id.btnBindParent;
      AppCompatButton btnBindParent = ViewBindings.findChildViewById(rootView, id);
      if (btnBindParent == null) {
        break missingId;
      }

      id = R.id.btnOpenWizard;
      AppCompatButton btnOpenWizard = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWizard == null) {
        break missingId;
      }

      id = R.id.btnParentMode;
      AppCompatButton btnParentMode = ViewBindings.findChildViewById(rootView, id);
      if (btnParentMode == null) {
        break missingId;
      }

      id = R.id.btnStartMonitor;
      AppCompatButton btnStartMonitor = ViewBindings.findChildViewById(rootView, id);
      if (btnStartMonitor == null) {
        break missingId;
      }

      id = R.id.btnTestQuizOverlay;
      AppCompatButton btnTestQuizOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnTestQuizOverlay == null) {
        break missingId;
      }

      id = R.id.tvHeroMetric;
      TextView tvHeroMetric = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroMetric == null) {
        break missingId;
      }

      id = R.id.tvServiceBadge;
      TextView tvServiceBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceBadge == null) {
        break missingId;
      }

      id = R.id.tvStatusSummary;
      TextView tvStatusSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusSummary == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Casting the root here ties the binding to a layout whose outermost view is a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, btnBindParent, btnOpenWizard,
          btnParentMode, btnStartMonitor, btnTestQuizOverlay, tvHeroMetric, tvServiceBadge,
          tvStatusSummary, tvTitle);
    }
    // id still holds the value set just before the failing lookup, so the message names exactly
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
