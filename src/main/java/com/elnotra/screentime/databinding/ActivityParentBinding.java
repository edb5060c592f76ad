/*
 * Wraps the sixteen views of the activity_parent layout: three buttons, four EditText fields, two
 * LinearLayouts, two RadioButtons, a RadioGroup, three Switches and a TextView. inflate creates
 * the hierarchy and calls bind. bind checks each id in alphabetical order and returns a binding
 * only when every view is present. Code that uses it reads input and toggle state straight from
 * these fields; the binding itself keeps no other state and adds no behaviour.
 */
package com.elnotra.screentime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotra.screentime.R;

public final class ActivityParentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every field here, this is final and non-null, set only through the private constructor
   * after bind has found the view.
   */
  @NonNull
  public final AppCompatButton btnExitDeepControl;

  @NonNull
  public final AppCompatButton btnSaveRules;

  @NonNull
  public final AppCompatButton btnVerifyPin;

  /**
   * The binding exposes the EditText views as they are; it never reads, parses or checks their
   * text, so any number handling is left to the caller.
   */
  @NonNull
  public final EditText etDailyCapMinutes;

  @NonNull
  public final EditText etPinInput;

  @NonNull
  public final EditText etRewardMinutes;

  @NonNull
  public final EditText etSessionMinutes;

  @NonNull
  public final LinearLayout layoutParentSettings;

  @NonNull
  public final LinearLayout layoutPinGate;

  /**
   * The two radio buttons and their group are looked up separately by their own ids, so a layout
   * that drops any one of the three fails in bind.
   */
  @NonNull
  public final RadioButton rbAge46;

  @NonNull
  public final RadioButton rbAge79;

  @NonNull
  public final RadioGroup rgAgeBand;

  /**
   * These are framework android.widget.Switch views, so the layout must declare that class for
   * these ids, or the cast in bind fails.
   */
  @NonNull
  public final Switch swMonitorAll;

  @NonNull
  public final Switch swReadAloud;

  @NonNull
  public final Switch swVoiceEnabled;

  @NonNull
  public final TextView tvPinPrompt;

  /**
   * Private, so a binding can only come from bind, which first proves that all sixteen views
   * exist.
   */
  private ActivityParentBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatButton btnExitDeepControl, @NonNull AppCompatButton btnSaveRules,
      @NonNull AppCompatButton btnVerifyPin, @NonNull EditText etDailyCapMinutes,
      @NonNull EditText etPinInput, @NonNull EditText etRewardMinutes,
      @NonNull EditText etSessionMinutes, @NonNull LinearLayout layoutParentSettings,
      @NonNull LinearLayout layoutPinGate, @NonNull RadioButton rbAge46,
      @NonNull RadioButton rbAge79, @NonNull RadioGroup rgAgeBand, @NonNull Switch swMonitorAll,
      @NonNull Switch swReadAloud, @NonNull Switch swVoiceEnabled, @NonNull TextView tvPinPrompt) {
    this.rootView = rootView;
    this.btnExitDeepControl = btnExitDeepControl;
    this.btnSaveRules = btnSaveRules;
    this.btnVerifyPin = btnVerifyPin;
    this.etDailyCapMinutes = etDailyCapMinutes;
    this.etPinInput = etPinInput;
    this.etRewardMinutes = etRewardMinutes;
    this.etSessionMinutes = etSessionMinutes;
    this.layoutParentSettings = layoutParentSettings;
    this.layoutPinGate = layoutPinGate;
    this.rbAge46 = rbAge46;
    this.rbAge79 = rbAge79;
    this.rgAgeBand = rgAgeBand;
    this.swMonitorAll = swMonitorAll;
    this.swReadAloud = swReadAloud;
    this.swVoiceEnabled = swVoiceEnabled;
    this.tvPinPrompt = tvPinPrompt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment; the caller must add getRoot() to a window or
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false gives the root layout params that suit the parent,
    // while still returning the layout's own root for bind to search.
    View root = inflater.inflate(R.layout.activity_parent, parent, false);
    // A true attachToParent with a null parent throws at addView, so the two arguments must agree.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityParentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups stop at the first failure. Example: if etPinInput and tvPinPrompt are both missing,
    // the first four lookups succeed and the fifth sets id to R.id.etPinInput and breaks, so
    // tvPinPrompt is never checked. Each found view is cast to its declared type, so a view of the
    // wrong class throws ClassCastException instead.
    missingId: {
      id = R.id.btnExitDeepControl;
      AppCompatButton btnExitDeepControl = ViewBindings.findChildViewById(rootView, id);
      if (btnExitDeepControl == null) {
        break missingId;
      }

      id = R.id.btnSaveRules;
      AppCompatButton btnSaveRules = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveRules == null) {
        break missingId;
      }

      id = R.id.btnVerifyPin;
      AppCompatButton btnVerifyPin = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyPin == null) {
        break missingId;
      }

      id = R.id.etDailyCapMinutes;
      EditText etDailyCapMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etDailyCapMinutes == null) {
        break missingId;
      }

      id = R.id.etPinInput;
      EditText etPinInput = ViewBindings.findChildViewById(rootView, id);
      if (etPinInput == null) {
        break missingId;
      }

      id = R.id.etRewardMinutes;
      EditText etRewardMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etRewardMinutes == null) {
        break missingId;
      }

      id = R.id.etSessionMinutes;
      EditText etSessionMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etSessionMinutes == null) {
        break missingId;
      }

      id = R.id.layoutParentSettings;
      LinearLayout layoutParentSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutParentSettings == null) {
        break missingId;
      }

      id = R.id.layoutPinGate;
      LinearLayout layoutPinGate = ViewBindings.findChildViewById(rootView, id);
      if (layoutPinGate == null) {
        break missingId;
      }

      id = R.id.rbAge46;
      RadioButton rbAge46 = ViewBindings.findChildViewById(rootView, id);
      if (rbAge46 == null) {
        break missingId;
      }

      id = R.id.rbAge79;
      RadioButton rbAge79 = ViewBindings.findChildViewById(rootView, id);
      if (rbAge79 == null) {
        break missingId;
      }

      id = R.id.rgAgeBand;
      RadioGroup rgAgeBand = ViewBindings.findChildViewById(rootView, id);
      if (rgAgeBand == null) {
        break missingId;
      }

      id = R.id.swMonitorAll;
      Switch swMonitorAll = ViewBindings.findChildViewById(rootView, id);
      if (swMonitorAll == null) {
        break missingId;
      }

      id = R.id.swReadAloud;
      Switch swReadAloud = ViewBindings.findChildViewById(rootView, id);
      if (swReadAloud == null) {
        break missingId;
      }

      id = R.id.swVoiceEnabled;
      Switch swVoiceEnabled = ViewBindings.findChildViewById(rootView, id);
      if (swVoiceEnabled == null) {
        break missingId;
      }

      id = R.id.tvPinPrompt;
      TextView tvPinPrompt = ViewBindings.findChildViewById(rootView, id);
      if (tvPinPrompt == null) {
        break missingId;
      }

      // The layout's root must be a ScrollView for this cast to succeed; the sixteen views are
      // then passed in the order the constructor declares them.
      return new ActivityParentBinding((ScrollView) rootView, btnExitDeepControl, btnSaveRules,
          btnVerifyPin, etDailyCapMinutes, etPinInput, etRewardMinutes, etSessionMinutes,
          layoutParentSettings, layoutPinGate, rbAge46, rbAge79, rgAgeBand, swMonitorAll,
          swReadAloud, swVoiceEnabled, tvPinPrompt);
    }
    // Builds the message from the resource name of whichever id was set last, so exactly one
    // missing view is reported per failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
