/*
 * Gives typed access to the views of the quiz overlay layout: a FrameLayout root with quiz,
 * cooldown and locked containers, four answer buttons, unlock and emergency controls, a PIN field
 * and a feedback popup. The inflate overloads build R.layout.overlay_quiz and pass the tree to
 * bind. bind looks up 28 children by id. 17 of them are required, and bind throws at the first one
 * that is missing. The other 11 are read without any check, so they stay null when the tree has no
 * view with their id. Code that uses this binding must null-check the @Nullable fields before
 * touching them.
 */
package com.elnotra.screentime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotra.screentime.R;

public final class OverlayQuizBinding implements ViewBinding {
  /**
   * Private and returned only by getRoot; bind casts the given root to FrameLayout, so any other
   * root type fails.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnEmergencyCall;

  /**
   * Null whenever the bound tree lacks this id, because bind stores its lookup result without
   * checking it.
   */
  @Nullable
  public final AppCompatButton btnFeedbackNext;

  /**
   * Same as btnFeedbackNext: may be null, because its lookup is never checked.
   */
  @Nullable
  public final AppCompatButton btnGoHome;

  @NonNull
  public final AppCompatButton btnOptionA;

  @NonNull
  public final AppCompatButton btnOptionB;

  @NonNull
  public final AppCompatButton btnOptionC;

  @NonNull
  public final AppCompatButton btnOptionD;

  @NonNull
  public final AppCompatButton btnUnlock15Min;

  @NonNull
  public final AppCompatButton btnUnlockToday;

  /**
   * The feedback popup group (this card, layoutFeedbackPopup, and the title, stem, praise and
   * detail text views) is all optional, and each member is looked up on its own. Some of them can
   * therefore be null while others are present.
   */
  @Nullable
  public final LinearLayout cardFeedbackPopup;

  /**
   * Required: bind throws if the tree has no view with this id, so callers can read the entered
   * text without a null check.
   */
  @NonNull
  public final EditText etParentPin;

  @NonNull
  public final LinearLayout layoutCooldownContainer;

  @Nullable
  public final FrameLayout layoutFeedbackPopup;

  @NonNull
  public final LinearLayout layoutLockedContainer;

  /**
   * Optional, like tvToggleParentUnlock; the two are looked up separately, so one can exist
   * without the other.
   */
  @Nullable
  public final LinearLayout layoutParentUnlockArea;

  @NonNull
  public final LinearLayout layoutQuizContainer;

  @NonNull
  public final TextView tvAppHeader;

  @NonNull
  public final TextView tvCooldownTimer;

  /**
   * Optional, although btnEmergencyCall is required; a tree can bind with the emergency button but
   * no info text.
   */
  @Nullable
  public final TextView tvEmergencyInfo;

  @Nullable
  public final TextView tvFeedbackDetail;

  @Nullable
  public final TextView tvFeedbackPraise;

  @Nullable
  public final TextView tvFeedbackStem;

  @Nullable
  public final TextView tvFeedbackTitle;

  @NonNull
  public final TextView tvLockedMessage;

  @NonNull
  public final TextView tvStatusFooter;

  @NonNull
  public final TextView tvStem;

  @Nullable
  public final TextView tvToggleParentUnlock;

  @NonNull
  public final TextView tvVoiceHint;

  private OverlayQuizBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnEmergencyCall, @Nullable AppCompatButton btnFeedbackNext,
      @Nullable AppCompatButton btnGoHome, @NonNull AppCompatButton btnOptionA,
      @NonNull AppCompatButton btnOptionB, @NonNull AppCompatButton btnOptionC,
      @NonNull AppCompatButton btnOptionD, @NonNull AppCompatButton btnUnlock15Min,
      @NonNull AppCompatButton btnUnlockToday, @Nullable LinearLayout cardFeedbackPopup,
      @NonNull EditText etParentPin, @NonNull LinearLayout layoutCooldownContainer,
      @Nullable FrameLayout layoutFeedbackPopup, @NonNull LinearLayout layoutLockedContainer,
      @Nullable LinearLayout layoutParentUnlockArea, @NonNull LinearLayout layoutQuizContainer,
      @NonNull TextView tvAppHeader, @NonNull TextView tvCooldownTimer,
      @Nullable TextView tvEmergencyInfo, @Nullable TextView tvFeedbackDetail,
      @Nullable TextView tvFeedbackPraise, @Nullable TextView tvFeedbackStem,
      @Nullable TextView tvFeedbackTitle, @NonNull TextView tvLockedMessage,
      @NonNull TextView tvStatusFooter, @NonNull TextView tvStem,
      @Nullable TextView tvToggleParentUnlock, @NonNull TextView tvVoiceHint) {
    this.rootView = rootView;
    this.btnEmergencyCall = btnEmergencyCall;
    this.btnFeedbackNext = btnFeedbackNext;
    this.btnGoHome = btnGoHome;
    this.btnOptionA = btnOptionA;
    this.btnOptionB = btnOptionB;
    this.btnOptionC = btnOptionC;
    this.btnOptionD = btnOptionD;
    this.btnUnlock15Min = btnUnlock15Min;
    this.btnUnlockToday = btnUnlockToday;
    this.cardFeedbackPopup = cardFeedbackPopup;
    this.etParentPin = etParentPin;
    this.layoutCooldownContainer = layoutCooldownContainer;
    this.layoutFeedbackPopup = layoutFeedbackPopup;
    this.layoutLockedContainer = layoutLockedContainer;
    this.layoutParentUnlockArea = layoutParentUnlockArea;
    this.layoutQuizContainer = layoutQuizContainer;
    this.tvAppHeader = tvAppHeader;
    this.tvCooldownTimer = tvCooldownTimer;
    this.tvEmergencyInfo = tvEmergencyInfo;
    this.tvFeedbackDetail = tvFeedbackDetail;
    this.tvFeedbackPraise = tvFeedbackPraise;
    this.tvFeedbackStem = tvFeedbackStem;
    this.tvFeedbackTitle = tvFeedbackTitle;
    this.tvLockedMessage = tvLockedMessage;
    this.tvStatusFooter = tvStatusFooter;
    this.tvStem = tvStem;
    this.tvToggleParentUnlock = tvToggleParentUnlock;
    this.tvVoiceHint = tvVoiceHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayQuizBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is not attached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayQuizBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root manually below; when attachToParent is true,
    // parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.overlay_quiz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after attaching, so a missing required view throws with the root already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static OverlayQuizBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup; only the id of a failed required lookup is still in
    // it when control leaves the block.
    int id;
    // Each failed check on a required view breaks out to the error path; the return is reached
    // only when all 17 required views are present.
    missingId: {
      id = R.id.btnEmergencyCall;
      AppCompatButton btnEmergencyCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEmergencyCall == null) {
        break missingId;
      }

      // No check follows, so a missing view leaves null; id is overwritten by the next lookup, so
      // no error message can ever name an optional view.
      id = R.id.btnFeedbackNext;
      AppCompatButton btnFeedbackNext = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnGoHome;
      AppCompatButton btnGoHome = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnOptionA;
      AppCompatButton btnOptionA = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionA == null) {
        break missingId;
      }

      id = R.id.btnOptionB;
      AppCompatButton btnOptionB = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionB == null) {
        break missingId;
      }

      id = R.id.btnOptionC;
      AppCompatButton btnOptionC = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionC == null) {
        break missingId;
      }

      id = R.id.btnOptionD;
      AppCompatButton btnOptionD = ViewBindings.findChildViewById(rootView, id);
      if (btnOptionD == null) {
        break missingId;
      }

      id = R.id.btnUnlock15Min;
      AppCompatButton btnUnlock15Min = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock15Min == null) {
        break missingId;
      }

      id = R.id.btnUnlockToday;
      AppCompatButton btnUnlockToday = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlockToday == null) {
        break missingId;
      }

      // Optional like btnFeedbackNext; a null result here does not stop binding.
      id = R.id.cardFeedbackPopup;
      LinearLayout cardFeedbackPopup = ViewBindings.findChildViewById(rootView, id);

      id = R.id.etParentPin;
      EditText etParentPin = ViewBindings.findChildViewById(rootView, id);
      if (etParentPin == null) {
        break missingId;
      }

      id = R.id.layoutCooldownContainer;
      LinearLayout layoutCooldownContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutCooldownContainer == null) {
        break missingId;
      }

      // Optional; found on its own, so the popup's outer FrameLayout and its inner card can be
      // present or absent independently.
      id = R.id.layoutFeedbackPopup;
      FrameLayout layoutFeedbackPopup = ViewBindings.findChildViewById(rootView, id);

      id = R.id.layoutLockedContainer;
      LinearLayout layoutLockedContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutLockedContainer == null) {
        break missingId;
      }

      // Optional; binding continues whether or not the parent unlock area exists.
      id = R.id.layoutParentUnlockArea;
      LinearLayout layoutParentUnlockArea = ViewBindings.findChildViewById(rootView, id);

      id = R.id.layoutQuizContainer;
      LinearLayout layoutQuizContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutQuizContainer == null) {
        break missingId;
      }

      id = R.id.tvAppHeader;
      TextView tvAppHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvAppHeader == null) {
        break missingId;
      }

      id = R.id.tvCooldownTimer;
      TextView tvCooldownTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvCooldownTimer == null) {
        break missingId;
      }

      // This lookup and the four feedback text lookups below have no null checks, so each field is
      // null when its view is absent.
      id = R.id.tvEmergencyInfo;
      TextView tvEmergencyInfo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tvFeedbackDetail;
      TextView tvFeedbackDetail = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tvFeedbackPraise;
      TextView tvFeedbackPraise = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tvFeedbackStem;
      TextView tvFeedbackStem = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tvFeedbackTitle;
      TextView tvFeedbackTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tvLockedMessage;
      TextView tvLockedMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLockedMessage == null) {
        break missingId;
      }

      id = R.id.tvStatusFooter;
      TextView tvStatusFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusFooter == null) {
        break missingId;
      }

      id = R.id.tvStem;
      TextView tvStem = ViewBindings.findChildViewById(rootView, id);
      if (tvStem == null) {
        break missingId;
      }

      // Optional; left unchecked like the other toggle and popup views.
      id = R.id.tvToggleParentUnlock;
      TextView tvToggleParentUnlock = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tvVoiceHint;
      TextView tvVoiceHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceHint == null) {
        break missingId;
      }

      // Reached only after all required lookups succeed. The cast to FrameLayout comes last, so a
      // root of another type throws a ClassCastException only after the child lookups have passed.
      return new OverlayQuizBinding((FrameLayout) rootView, btnEmergencyCall, btnFeedbackNext,
          btnGoHome, btnOptionA, btnOptionB, btnOptionC, btnOptionD, btnUnlock15Min, btnUnlockToday,
          cardFeedbackPopup, etParentPin, layoutCooldownContainer, layoutFeedbackPopup,
          layoutLockedContainer, layoutParentUnlockArea, layoutQuizContainer, tvAppHeader,
          tvCooldownTimer, tvEmergencyInfo, tvFeedbackDetail, tvFeedbackPraise, tvFeedbackStem,
          tvFeedbackTitle, tvLockedMessage, tvStatusFooter, tvStem, tvToggleParentUnlock,
          tvVoiceHint);
    }
    // Builds the message from the resource name in package:type/entry form; a missing tvStem
    // yields a message ending in id/tvStem.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
