/*
 * Wires MainActivity's layout to its fields and click handlers in the ButterKnife binding pattern.
 * The constructor looks up each required view, stores it on the activity, and attaches a
 * debouncing listener that forwards clicks to an activity method. The private view fields keep
 * those views so unbind can detach the listeners later. unbind may run once, after binding, and
 * leaves both the activity fields and this object's references null.
 */
package com.dorsara.screencast;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null here marks the binding as already released.
   */
  private MainActivity target;

  /**
   * Each view field below holds a clicked view so unbind can remove its listener without looking
   * it up again.
   */
  private View viewStart;

  private View viewStop;

  private View viewSettings;

  private View viewRa;

  private View viewPilot;

  private View viewPilotpe;

  private View viewGo;

  private View viewAutel;

  private View viewExit;

  private View viewUpdate;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the description string names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.btnStart, "field 'mStart' and method 'onStartClick'");
    // castView checks that the view is a Button and reports the field description on a mismatch.
    target.mStart = Utils.castView(view, R.id.btnStart, "field 'mStart'", Button.class);
    viewStart = view;
    // The debouncing listener drops rapid repeat taps, so one burst does not fire onStartClick
    // several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'mStop' and method 'onStopClick'");
    target.mStop = Utils.castView(view, R.id.btnStop, "field 'mStop'", Button.class);
    viewStop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStopClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSettings, "field 'mSettings' and method 'onSettingsClick'");
    target.mSettings = Utils.castView(view, R.id.btnSettings, "field 'mSettings'", Button.class);
    viewSettings = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ra, "field 'ra' and method 'ra'");
    target.ra = Utils.castView(view, R.id.ra, "field 'ra'", Button.class);
    viewRa = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ra();
      }
    });
    view = Utils.findRequiredView(source, R.id.pilot, "field 'pilot' and method 'pilot'");
    target.pilot = Utils.castView(view, R.id.pilot, "field 'pilot'", Button.class);
    viewPilot = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pilot();
      }
    });
    // The pilotpe button's handler is m300, not a method of the same name.
    view = Utils.findRequiredView(source, R.id.pilotpe, "field 'pilotpe' and method 'm300'");
    target.pilotpe = Utils.castView(view, R.id.pilotpe, "field 'pilotpe'", Button.class);
    viewPilotpe = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.m300();
      }
    });
    view = Utils.findRequiredView(source, R.id.go, "field 'go' and method 'go'");
    target.go = Utils.castView(view, R.id.go, "field 'go'", Button.class);
    viewGo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.go();
      }
    });
    // The view with id evo fills the autel field, and its clicks call home.
    view = Utils.findRequiredView(source, R.id.evo, "field 'autel' and method 'home'");
    target.autel = Utils.castView(view, R.id.evo, "field 'autel'", Button.class);
    viewAutel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.home();
      }
    });
    view = Utils.findRequiredView(source, R.id.exit, "field 'exit' and method 'exit'");
    target.exit = Utils.castView(view, R.id.exit, "field 'exit'", Button.class);
    viewExit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exit();
      }
    });
    view = Utils.findRequiredView(source, R.id.update, "field 'updateButton' and method 'update'");
    target.updateButton = Utils.castView(view, R.id.update, "field 'updateButton'", Button.class);
    viewUpdate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.update();
      }
    });
    // txtUpdateMessage is looked up and type-checked in one call and gets no listener, so it has
    // no view field and unbind only nulls it.
    target.txtUpdateMessage = Utils.findRequiredViewAsType(source, R.id.txtUpdateMessage, "field 'txtUpdateMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Calling unbind twice throws, because the first call nulls target here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields means the activity no longer holds its views.
    target.mStart = null;
    target.mStop = null;
    target.mSettings = null;
    target.ra = null;
    target.pilot = null;
    target.pilotpe = null;
    target.go = null;
    target.autel = null;
    target.exit = null;
    target.updateButton = null;
    target.txtUpdateMessage = null;

    // Listeners are removed before each view is dropped, so a view that lives on can no longer
    // call back into the released activity.
    viewStart.setOnClickListener(null);
    viewStart = null;
    viewStop.setOnClickListener(null);
    viewStop = null;
    viewSettings.setOnClickListener(null);
    viewSettings = null;
    viewRa.setOnClickListener(null);
    viewRa = null;
    viewPilot.setOnClickListener(null);
    viewPilot = null;
    viewPilotpe.setOnClickListener(null);
    viewPilotpe = null;
    viewGo.setOnClickListener(null);
    viewGo = null;
    viewAutel.setOnClickListener(null);
    viewAutel = null;
    viewExit.setOnClickListener(null);
    viewExit = null;
    viewUpdate.setOnClickListener(null);
    viewUpdate = null;
  }
}
