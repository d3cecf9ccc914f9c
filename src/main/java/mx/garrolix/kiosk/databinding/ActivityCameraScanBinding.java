/*
 * Binds the activity_camera_scan layout, a FrameLayout holding four views, to typed fields through
 * inflate or bind. Every path ends in bind, which builds the object only once all four ids are
 * found, so callers may use the fields without null checks.
 */
package mx.garrolix.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import mx.garrolix.kiosk.R;

public final class ActivityCameraScanBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton cancel;

  @NonNull
  public final TextView count;

  @NonNull
  public final PreviewView preview;

  @NonNull
  public final TextView prompt;

  /**
   * Only bind calls this, and only after every argument has been checked against null.
   */
  private ActivityCameraScanBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton cancel,
      @NonNull TextView count, @NonNull PreviewView preview, @NonNull TextView prompt) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.count = count;
    this.preview = preview;
    this.prompt = prompt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so that the call returns the layout root itself. Attaching,
    // if asked for, is done afterwards with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_camera_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraScanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // If preview and prompt are both absent, only preview is reported, because the search stops at
    // the first failure.
    missingId: {
      id = R.id.cancel;
      MaterialButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.prompt;
      TextView prompt = ViewBindings.findChildViewById(rootView, id);
      if (prompt == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has succeeded, so a root that is not a
      // FrameLayout throws ClassCastException instead of the missing-view error.
      return new ActivityCameraScanBinding((FrameLayout) rootView, cancel, count, preview, prompt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
