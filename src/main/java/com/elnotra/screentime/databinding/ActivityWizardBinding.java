/*
 * Gives typed access to the views of the wizard screen layout: a ScrollView root holding seven
 * buttons and three text views. The inflate overloads build the view tree from
 * R.layout.activity_wizard and pass it to bind. bind finds each child by id in a fixed order and
 * stops at the first one that is missing, so it either returns an object whose fields are all
 * non-null or throws. The instance keeps no state beyond these final references, and getRoot hands
 * back the root view.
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

public final class ActivityWizardBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; its type is ScrollView because bind casts
   * whatever root it is given to that class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatButton btnActivateBasicAdmin;

  @NonNull
  public final AppCompatButton btnCopyDpmCommand;

  @NonNull
  public final AppCompatButton btnGrantAccessibility;

  @NonNull
  public final AppCompatButton btnGrantBattery;

  @NonNull
  public final AppCompatButton btnGrantOverlay;

  @NonNull
  public final AppCompatButton btnGrantUsageStats;

  @NonNull
  public final AppCompatButton btnWizardDone;

  @NonNull
  public final TextView tvDeepModeGuide;

  @NonNull
  public final TextView tvDeepModeStatus;

  @NonNull
  public final TextView tvWizardHint;

  /**
   * Private, so bind is the only way to get an instance, and bind calls it only after every lookup
   * has returned a view.
   */
  private ActivityWizardBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatButton btnActivateBasicAdmin, @NonNull AppCompatButton btnCopyDpmCommand,
      @NonNull AppCompatButton btnGrantAccessibility, @NonNull AppCompatButton btnGrantBattery,
      @NonNull AppCompatButton btnGrantOverlay, @NonNull AppCompatButton btnGrantUsageStats,
      @NonNull AppCompatButton btnWizardDone, @NonNull TextView tvDeepModeGuide,
      @NonNull TextView tvDeepModeStatus, @NonNull TextView tvWizardHint) {
    this.rootView = rootView;
    this.btnActivateBasicAdmin = btnActivateBasicAdmin;
    this.btnCopyDpmCommand = btnCopyDpmCommand;
    this.btnGrantAccessibility = btnGrantAccessibility;
    this.btnGrantBattery = btnGrantBattery;
    this.btnGrantOverlay = btnGrantOverlay;
    this.btnGrantUsageStats = btnGrantUsageStats;
    this.btnWizardDone = btnWizardDone;
    this.tvDeepModeGuide = tvDeepModeGuide;
    this.tvDeepModeStatus = tvDeepModeStatus;
    this.tvWizardHint = tvWizardHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated root is neither attached nor given layout
    // params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and attaches by hand below; the parent is still
    // passed so its layout params apply to the root. When attachToParent is true, parent must be
    // non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_wizard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so a missing view throws only after the root has already
    // been added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityWizardBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the id from the last lookup survives a break and names
    // the view that was missing.
    int id;
    // Any failed lookup breaks out of this block to the error path below; only a run in which
    // every check passes reaches the return.
    missingId: {
      id = R.id.btnActivateBasicAdmin;
      AppCompatButton btnActivateBasicAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateBasicAdmin == null) {
        break missingId;
      }

      id = R.id.btnCopyDpmCommand;
      AppCompatButton btnCopyDpmCommand = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDpmCommand == null) {
        break missingId;
      }

      id = R.id.btnGrantAccessibility;
      AppCompatButton btnGrantAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantAccessibility == null) {
        break missingId;
      }

      id = R.id.btnGrantBattery;
      AppCompatButton btnGrantBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantBattery == null) {
        break missingId;
      }

      id = R.id.btnGrantOverlay;
      AppCompatButton btnGrantOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantOverlay == null) {
        break missingId;
      }

      id = R.id.btnGrantUsageStats;
      AppCompatButton btnGrantUsageStats = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantUsageStats == null) {
        break missingId;
      }

      id = R.id.btnWizardDone;
      AppCompatButton btnWizardDone = ViewBindings.findChildViewById(rootView, id);
      if (btnWizardDone == null) {
        break missingId;
      }

      id = R.id.tvDeepModeGuide;
      TextView tvDeepModeGuide = ViewBindings.findChildViewById(rootView, id);
      if (tvDeepModeGuide == null) {
        break missingId;
      }

      id = R.id.tvDeepModeStatus;
      TextView tvDeepModeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeepModeStatus == null) {
        break missingId;
      }

      id = R.id.tvWizardHint;
      TextView tvWizardHint = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardHint == null) {
        break missingId;
      }

      // Reached only when all ten children exist; a root that is not a ScrollView fails here with
      // a ClassCastException.
      return new ActivityWizardBinding((ScrollView) rootView, btnActivateBasicAdmin,
          btnCopyDpmCommand, btnGrantAccessibility, btnGrantBattery, btnGrantOverlay,
          btnGrantUsageStats, btnWizardDone, tvDeepModeGuide, tvDeepModeStatus, tvWizardHint);
    }
    // getResourceName gives the id in package:type/entry form, so a missing wizard-done button
    // produces a message ending in id/btnWizardDone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
