/*
 * Binds the views of the wizard layout to typed, final fields so that callers can reach each
 * widget without looking it up by ID. The two inflate methods inflate R.layout.wizard, attach the
 * result to a parent if asked, and hand the root to bind. bind looks up each required descendant
 * by ID in a fixed order and builds the binding only when every lookup succeeds. If any view is
 * missing, it throws a NullPointerException naming the first ID that was not found. The root
 * FrameLayout is stored both as rootView and as frameContainer, so the two fields always refer to
 * the same object.
 */
package com.dorsara.screencast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.dorsara.screencast.R;

/**
 * Instances come only from bind, through the private constructor, so a binding that exists always
 * holds a non-null reference in every field.
 */
public final class WizardBinding implements ViewBinding {
  /**
   * The root is cast to FrameLayout in bind, so passing a root of any other view type fails with a
   * ClassCastException rather than the missing-ID exception.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Public final fields are assigned once and never reassigned, so callers read them directly;
   * each one was checked for null in bind before construction.
   */
  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final AppCompatTextView cdnLabel;

  @NonNull
  public final AppCompatSpinner cdnSpinner;

  @NonNull
  public final RelativeLayout cdnWrapper;

  @NonNull
  public final AppCompatEditText connMaxbw;

  @NonNull
  public final AppCompatEditText connName;

  @NonNull
  public final AppCompatEditText connPassphrase;

  @NonNull
  public final AppCompatEditText connPassword;

  @NonNull
  public final AppCompatEditText connStreamid;

  @NonNull
  public final AppCompatEditText connUri;

  @NonNull
  public final AppCompatEditText connUsername;

  @NonNull
  public final LinearLayout dialogButtonsWrapper;

  @NonNull
  public final AppCompatTextView docsLink;

  /**
   * This is not a lookup by ID but the root itself, the same reference returned by getRoot.
   */
  @NonNull
  public final FrameLayout frameContainer;

  @NonNull
  public final AppCompatTextView latencyLabel;

  @NonNull
  public final AppCompatSpinner latencySpinner;

  @NonNull
  public final RelativeLayout latencyWrapper;

  @NonNull
  public final LinearLayout linksWrapper;

  @NonNull
  public final TextInputLayout maxbwWrapper;

  @NonNull
  public final TextInputLayout nameWrapper;

  @NonNull
  public final TextInputLayout passphraseWrapper;

  @NonNull
  public final TextInputLayout passwordWrapper;

  @NonNull
  public final AppCompatTextView pbkeylenLabel;

  @NonNull
  public final AppCompatSpinner pbkeylenSpinner;

  @NonNull
  public final RelativeLayout pbkeylenWrapper;

  @NonNull
  public final AppCompatTextView ristprofileLabel;

  @NonNull
  public final AppCompatSpinner ristprofileSpinner;

  @NonNull
  public final RelativeLayout ristprofileWrapper;

  @NonNull
  public final AppCompatButton saveButton;

  @NonNull
  public final TextInputLayout streamidWrapper;

  @NonNull
  public final AppCompatTextView tutorialLink;

  @NonNull
  public final TextInputLayout urlWrapper;

  @NonNull
  public final TextInputLayout usernameWrapper;

  @NonNull
  public final MaterialTextView wizardHint;

  /**
   * Stores each argument unchanged with no checks of its own, and relies on bind having already
   * rejected null views.
   */
  private WizardBinding(@NonNull FrameLayout rootView, @NonNull AppCompatButton cancelButton,
      @NonNull AppCompatTextView cdnLabel, @NonNull AppCompatSpinner cdnSpinner,
      @NonNull RelativeLayout cdnWrapper, @NonNull AppCompatEditText connMaxbw,
      @NonNull AppCompatEditText connName, @NonNull AppCompatEditText connPassphrase,
      @NonNull AppCompatEditText connPassword, @NonNull AppCompatEditText connStreamid,
      @NonNull AppCompatEditText connUri, @NonNull AppCompatEditText connUsername,
      @NonNull LinearLayout dialogButtonsWrapper, @NonNull AppCompatTextView docsLink,
      @NonNull FrameLayout frameContainer, @NonNull AppCompatTextView latencyLabel,
      @NonNull AppCompatSpinner latencySpinner, @NonNull RelativeLayout latencyWrapper,
      @NonNull LinearLayout linksWrapper, @NonNull TextInputLayout maxbwWrapper,
      @NonNull TextInputLayout nameWrapper, @NonNull TextInputLayout passphraseWrapper,
      @NonNull TextInputLayout passwordWrapper, @NonNull AppCompatTextView pbkeylenLabel,
      @NonNull AppCompatSpinner pbkeylenSpinner, @NonNull RelativeLayout pbkeylenWrapper,
      @NonNull AppCompatTextView ristprofileLabel, @NonNull AppCompatSpinner ristprofileSpinner,
      @NonNull RelativeLayout ristprofileWrapper, @NonNull AppCompatButton saveButton,
      @NonNull TextInputLayout streamidWrapper, @NonNull AppCompatTextView tutorialLink,
      @NonNull TextInputLayout urlWrapper, @NonNull TextInputLayout usernameWrapper,
      @NonNull MaterialTextView wizardHint) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.cdnLabel = cdnLabel;
    this.cdnSpinner = cdnSpinner;
    this.cdnWrapper = cdnWrapper;
    this.connMaxbw = connMaxbw;
    this.connName = connName;
    this.connPassphrase = connPassphrase;
    this.connPassword = connPassword;
    this.connStreamid = connStreamid;
    this.connUri = connUri;
    this.connUsername = connUsername;
    this.dialogButtonsWrapper = dialogButtonsWrapper;
    this.docsLink = docsLink;
    this.frameContainer = frameContainer;
    this.latencyLabel = latencyLabel;
    this.latencySpinner = latencySpinner;
    this.latencyWrapper = latencyWrapper;
    this.linksWrapper = linksWrapper;
    this.maxbwWrapper = maxbwWrapper;
    this.nameWrapper = nameWrapper;
    this.passphraseWrapper = passphraseWrapper;
    this.passwordWrapper = passwordWrapper;
    this.pbkeylenLabel = pbkeylenLabel;
    this.pbkeylenSpinner = pbkeylenSpinner;
    this.pbkeylenWrapper = pbkeylenWrapper;
    this.ristprofileLabel = ristprofileLabel;
    this.ristprofileSpinner = ristprofileSpinner;
    this.ristprofileWrapper = ristprofileWrapper;
    this.saveButton = saveButton;
    this.streamidWrapper = streamidWrapper;
    this.tutorialLink = tutorialLink;
    this.urlWrapper = urlWrapper;
    this.usernameWrapper = usernameWrapper;
    this.wizardHint = wizardHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the view given to bind, which is the freshly inflated view when the binding came
    // from inflate.
    return rootView;
  }

  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated tree is left detached, so the caller must add getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root, while
    // attaching is always left to the explicit addView call below.
    View root = inflater.inflate(R.layout.wizard, parent, false);
    // Attaching happens before binding, so the root is already a child of parent by the time bind
    // walks its descendants.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so that after a break the error message can name the
    // exact view that was absent.
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the return and falls
    // through to the throw at the end of the method.
    missingId: {
      id = R.id.cancel_button;
      // findChildViewById searches the descendants of rootView and returns null when no view has
      // the ID. The result is cast to the declared type on assignment, so a view with the right ID
      // but the wrong class throws a ClassCastException instead of taking the missing-ID path.
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cdn_label;
      AppCompatTextView cdnLabel = ViewBindings.findChildViewById(rootView, id);
      if (cdnLabel == null) {
        break missingId;
      }

      id = R.id.cdn_spinner;
      AppCompatSpinner cdnSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cdnSpinner == null) {
        break missingId;
      }

      id = R.id.cdn_wrapper;
      RelativeLayout cdnWrapper = ViewBindings.findChildViewById(rootView, id);
      if (cdnWrapper == null) {
        break missingId;
      }

      // The edit texts are found by their own IDs anywhere under the root, independently of the
      // input-layout wrappers looked up further down.
      id = R.id.conn_maxbw;
      AppCompatEditText connMaxbw = ViewBindings.findChildViewById(rootView, id);
      if (connMaxbw == null) {
        break missingId;
      }

      id = R.id.conn_name;
      AppCompatEditText connName = ViewBindings.findChildViewById(rootView, id);
      if (connName == null) {
        break missingId;
      }

      id = R.id.conn_passphrase;
      AppCompatEditText connPassphrase = ViewBindings.findChildViewById(rootView, id);
      if (connPassphrase == null) {
        break missingId;
      }

      id = R.id.conn_password;
      AppCompatEditText connPassword = ViewBindings.findChildViewById(rootView, id);
      if (connPassword == null) {
        break missingId;
      }

      id = R.id.conn_streamid;
      AppCompatEditText connStreamid = ViewBindings.findChildViewById(rootView, id);
      if (connStreamid == null) {
        break missingId;
      }

      id = R.id.conn_uri;
      AppCompatEditText connUri = ViewBindings.findChildViewById(rootView, id);
      if (connUri == null) {
        break missingId;
      }

      id = R.id.conn_username;
      AppCompatEditText connUsername = ViewBindings.findChildViewById(rootView, id);
      if (connUsername == null) {
        break missingId;
      }

      id = R.id.dialog_buttons_wrapper;
      LinearLayout dialogButtonsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonsWrapper == null) {
        break missingId;
      }

      id = R.id.docs_link;
      AppCompatTextView docsLink = ViewBindings.findChildViewById(rootView, id);
      if (docsLink == null) {
        break missingId;
      }

      // No ID check applies here, because the container is the root view itself; it is placed in
      // lookup order only to keep the constructor arguments aligned.
      FrameLayout frameContainer = (FrameLayout) rootView;

      id = R.id.latency_label;
      AppCompatTextView latencyLabel = ViewBindings.findChildViewById(rootView, id);
      if (latencyLabel == null) {
        break missingId;
      }

      id = R.id.latency_spinner;
      AppCompatSpinner latencySpinner = ViewBindings.findChildViewById(rootView, id);
      if (latencySpinner == null) {
        break missingId;
      }

      id = R.id.latency_wrapper;
      RelativeLayout latencyWrapper = ViewBindings.findChildViewById(rootView, id);
      if (latencyWrapper == null) {
        break missingId;
      }

      id = R.id.links_wrapper;
      LinearLayout linksWrapper = ViewBindings.findChildViewById(rootView, id);
      if (linksWrapper == null) {
        break missingId;
      }

      // Each wrapper lookup searches the whole tree from the root again and does not check that
      // the matching edit text sits inside it.
      id = R.id.maxbw_wrapper;
      TextInputLayout maxbwWrapper = ViewBindings.findChildViewById(rootView, id);
      if (maxbwWrapper == null) {
        break missingId;
      }

      id = R.id.name_wrapper;
      TextInputLayout nameWrapper = ViewBindings.findChildViewById(rootView, id);
      if (nameWrapper == null) {
        break missingId;
      }

      id = R.id.passphrase_wrapper;
      TextInputLayout passphraseWrapper = ViewBindings.findChildViewById(rootView, id);
      if (passphraseWrapper == null) {
        break missingId;
      }

      id = R.id.password_wrapper;
      TextInputLayout passwordWrapper = ViewBindings.findChildViewById(rootView, id);
      if (passwordWrapper == null) {
        break missingId;
      }

      id = R.id.pbkeylen_label;
      AppCompatTextView pbkeylenLabel = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenLabel == null) {
        break missingId;
      }

      id = R.id.pbkeylen_spinner;
      AppCompatSpinner pbkeylenSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenSpinner == null) {
        break missingId;
      }

      id = R.id.pbkeylen_wrapper;
      RelativeLayout pbkeylenWrapper = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenWrapper == null) {
        break missingId;
      }

      // These lookups follow the same pattern as the rest: any null result ends the search at
      // once, and no later IDs are examined.
      id = R.id.ristprofile_label;
      AppCompatTextView ristprofileLabel = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileLabel == null) {
        break missingId;
      }

      id = R.id.ristprofile_spinner;
      AppCompatSpinner ristprofileSpinner = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileSpinner == null) {
        break missingId;
      }

      id = R.id.ristprofile_wrapper;
      RelativeLayout ristprofileWrapper = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileWrapper == null) {
        break missingId;
      }

      id = R.id.save_button;
      AppCompatButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.streamid_wrapper;
      TextInputLayout streamidWrapper = ViewBindings.findChildViewById(rootView, id);
      if (streamidWrapper == null) {
        break missingId;
      }

      id = R.id.tutorial_link;
      AppCompatTextView tutorialLink = ViewBindings.findChildViewById(rootView, id);
      if (tutorialLink == null) {
        break missingId;
      }

      id = R.id.url_wrapper;
      TextInputLayout urlWrapper = ViewBindings.findChildViewById(rootView, id);
      if (urlWrapper == null) {
        break missingId;
      }

      id = R.id.username_wrapper;
      TextInputLayout usernameWrapper = ViewBindings.findChildViewById(rootView, id);
      if (usernameWrapper == null) {
        break missingId;
      }

      // This is the last required view; once it is found, every lookup has succeeded and
      // construction can proceed.
      id = R.id.wizard_hint;
      MaterialTextView wizardHint = ViewBindings.findChildViewById(rootView, id);
      if (wizardHint == null) {
        break missingId;
      }

      // The root is cast to FrameLayout again for the rootView field. Because frameContainer is
      // that same cast, getRoot() and frameContainer return one shared object.
      return new WizardBinding((FrameLayout) rootView, cancelButton, cdnLabel, cdnSpinner,
          cdnWrapper, connMaxbw, connName, connPassphrase, connPassword, connStreamid, connUri,
          connUsername, dialogButtonsWrapper, docsLink, frameContainer, latencyLabel, latencySpinner,
          latencyWrapper, linksWrapper, maxbwWrapper, nameWrapper, passphraseWrapper, passwordWrapper,
          pbkeylenLabel, pbkeylenSpinner, pbkeylenWrapper, ristprofileLabel, ristprofileSpinner,
          ristprofileWrapper, saveButton, streamidWrapper, tutorialLink, urlWrapper, usernameWrapper,
          wizardHint);
    }
    // getResourceName turns the numeric ID into its readable resource name, so the error message
    // shows a name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported, in lookup order. For example, if both cdn_label and
    // save_button are absent, the message names cdn_label, because its check comes earlier and
    // breaks out before save_button is tried.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
