/*
 * Binds ConnectionWizard's form inputs and its save button in the same pattern as the activity
 * binding. Seven inputs are looked up, type-checked and stored on the wizard, and the save button
 * gets a debouncing listener that calls onSaveClick. unbind, allowed once, clears all of them.
 */
package com.dorsara.screencast.preference;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorsara.screencast.R;

public final class ConnectionWizard_ViewBinding implements Unbinder {
  private ConnectionWizard target;

  /**
   * Only the save button is kept, since it is the only view with a listener that unbind must
   * remove.
   */
  private View viewSaveButton;

  @UiThread
  public ConnectionWizard_ViewBinding(ConnectionWizard target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectionWizard_ViewBinding(final ConnectionWizard target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view is not of the given class,
    // naming the field in the message.
    target.mNameEdit = Utils.findRequiredViewAsType(source, R.id.conn_name, "field 'mNameEdit'", TextView.class);
    target.mUriEdit = Utils.findRequiredViewAsType(source, R.id.conn_uri, "field 'mUriEdit'", TextView.class);
    target.mUsernameEdit = Utils.findRequiredViewAsType(source, R.id.conn_username, "field 'mUsernameEdit'", TextView.class);
    target.mPasswordEdit = Utils.findRequiredViewAsType(source, R.id.conn_password, "field 'mPasswordEdit'", TextView.class);
    target.mCdnSpinner = Utils.findRequiredViewAsType(source, R.id.cdn_spinner, "field 'mCdnSpinner'", Spinner.class);
    target.mPassphraseEdit = Utils.findRequiredViewAsType(source, R.id.conn_passphrase, "field 'mPassphraseEdit'", TextView.class);
    target.mPbkeylenSpinner = Utils.findRequiredViewAsType(source, R.id.pbkeylen_spinner, "field 'mPbkeylenSpinner'", Spinner.class);
    // The save button is found but not stored on the wizard; only its click is bound.
    view = Utils.findRequiredView(source, R.id.save_button, "method 'onSaveClick'");
    viewSaveButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
  }

  @Override
  public void unbind() {
    ConnectionWizard target = this.target;
    // A repeat unbind throws because target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameEdit = null;
    target.mUriEdit = null;
    target.mUsernameEdit = null;
    target.mPasswordEdit = null;
    target.mCdnSpinner = null;
    target.mPassphraseEdit = null;
    target.mPbkeylenSpinner = null;

    // Detaching the listener stops a surviving button from calling onSaveClick on the released
    // wizard.
    viewSaveButton.setOnClickListener(null);
    viewSaveButton = null;
  }
}
