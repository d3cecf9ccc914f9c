/*
 * Wraps the dialog_change_pin layout, a LinearLayout with two text inputs and their enclosing
 * layouts, in an object with typed fields. inflate builds the hierarchy and passes its root to
 * bind. bind finds the four ids beneath the root and builds the object only if none is missing, so
 * every field is non-null.
 */
package mx.garrolix.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mx.garrolix.kiosk.R;

public final class DialogChangePinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText pin2Input;

  @NonNull
  public final TextInputLayout pin2Layout;

  @NonNull
  public final TextInputEditText pinInput;

  @NonNull
  public final TextInputLayout pinLayout;

  /**
   * Called only from bind, once all four views have been found.
   */
  private DialogChangePinBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText pin2Input, @NonNull TextInputLayout pin2Layout,
      @NonNull TextInputEditText pinInput, @NonNull TextInputLayout pinLayout) {
    this.rootView = rootView;
    this.pin2Input = pin2Input;
    this.pin2Layout = pin2Layout;
    this.pinInput = pinInput;
    this.pinLayout = pinLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangePinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangePinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind receives the layout root itself. Attaching is done
    // with addView and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_change_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangePinBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookup order is pin2Input, pin2Layout, pinInput, pinLayout. If pin2Layout and pinLayout are
    // both missing, the message names pin2Layout.
    missingId: {
      id = R.id.pin2Input;
      TextInputEditText pin2Input = ViewBindings.findChildViewById(rootView, id);
      if (pin2Input == null) {
        break missingId;
      }

      id = R.id.pin2Layout;
      TextInputLayout pin2Layout = ViewBindings.findChildViewById(rootView, id);
      if (pin2Layout == null) {
        break missingId;
      }

      id = R.id.pinInput;
      TextInputEditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      id = R.id.pinLayout;
      TextInputLayout pinLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinLayout == null) {
        break missingId;
      }

      // A root that is not a LinearLayout is detected only here, with ClassCastException, after
      // every id has been found.
      return new DialogChangePinBinding((LinearLayout) rootView, pin2Input, pin2Layout, pinInput,
          pinLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
