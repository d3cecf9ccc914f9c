/*
 * Holds typed references to the views of the activity_browser layout, so callers avoid repeated
 * lookups. Both inflate overloads end in bind, and bind can also wrap a root inflated elsewhere.
 * bind searches below the root for twelve ids in a fixed order and builds the object only if all
 * of them are present, so each public field is non-null for the object's whole life. The root must
 * be a FrameLayout, and getRoot and root both return it.
 */
package mx.garrolix.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import mx.garrolix.kiosk.R;

public final class ActivityBrowserBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout adminButton;

  @NonNull
  public final View adminHotspot;

  @NonNull
  public final TextView errorDetail;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout errorOverlay;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final TextView offlineBadge;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialButton retryButton;

  /**
   * Not found by id: bind casts the root view into this field, so root and getRoot() return the
   * same FrameLayout.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final LinearLayout splash;

  @NonNull
  public final TextView splashDevice;

  @NonNull
  public final FrameLayout webContainer;

  /**
   * Private, so only bind creates instances, and it passes only views it has already checked for
   * null.
   */
  private ActivityBrowserBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout adminButton,
      @NonNull View adminHotspot, @NonNull TextView errorDetail, @NonNull TextView errorMessage,
      @NonNull LinearLayout errorOverlay, @NonNull TextView errorTitle,
      @NonNull TextView offlineBadge, @NonNull LinearProgressIndicator progress,
      @NonNull MaterialButton retryButton, @NonNull FrameLayout root, @NonNull LinearLayout splash,
      @NonNull TextView splashDevice, @NonNull FrameLayout webContainer) {
    this.rootView = rootView;
    this.adminButton = adminButton;
    this.adminHotspot = adminHotspot;
    this.errorDetail = errorDetail;
    this.errorMessage = errorMessage;
    this.errorOverlay = errorOverlay;
    this.errorTitle = errorTitle;
    this.offlineBadge = offlineBadge;
    this.progress = progress;
    this.retryButton = retryButton;
    this.root = root;
    this.splash = splash;
    this.splashDevice = splashDevice;
    this.webContainer = webContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so that inflate returns the layout root rather than parent,
    // which is the view bind needs; parent only supplies layout params. Passing attachToParent as
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findChildViewById searches the children of rootView and their subtrees, not rootView itself. A
   * view found with one of these ids but of the wrong class throws ClassCastException at its
   * assignment.
   */
  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.adminButton;
      FrameLayout adminButton = ViewBindings.findChildViewById(rootView, id);
      if (adminButton == null) {
        break missingId;
      }

      id = R.id.adminHotspot;
      View adminHotspot = ViewBindings.findChildViewById(rootView, id);
      if (adminHotspot == null) {
        break missingId;
      }

      id = R.id.errorDetail;
      TextView errorDetail = ViewBindings.findChildViewById(rootView, id);
      if (errorDetail == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.errorOverlay;
      LinearLayout errorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (errorOverlay == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.offlineBadge;
      TextView offlineBadge = ViewBindings.findChildViewById(rootView, id);
      if (offlineBadge == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // This cast runs before the splash lookup, so a root that is not a FrameLayout throws
      // ClassCastException here once the first nine views have been found.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.splash;
      LinearLayout splash = ViewBindings.findChildViewById(rootView, id);
      if (splash == null) {
        break missingId;
      }

      id = R.id.splashDevice;
      TextView splashDevice = ViewBindings.findChildViewById(rootView, id);
      if (splashDevice == null) {
        break missingId;
      }

      id = R.id.webContainer;
      FrameLayout webContainer = ViewBindings.findChildViewById(rootView, id);
      if (webContainer == null) {
        break missingId;
      }

      return new ActivityBrowserBinding((FrameLayout) rootView, adminButton, adminHotspot,
          errorDetail, errorMessage, errorOverlay, errorTitle, offlineBadge, progress, retryButton,
          root, splash, splashDevice, webContainer);
    }
    // id now holds the first absent view. For example, if errorTitle and webContainer are both
    // missing, only errorTitle is named. getResourceName returns the package-qualified name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
