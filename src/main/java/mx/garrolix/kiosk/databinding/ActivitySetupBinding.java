/*
 * Binds the activity_setup layout, rooted in a ScrollView, to nine typed fields: a check box, text
 * inputs with their surrounding layouts, and a button. Both inflate overloads end in bind, which
 * can also wrap a hierarchy inflated elsewhere. bind looks up every id under the root, in the
 * order the fields are declared, and builds the object only when all are present, so callers never
 * see a null field.
 */
package mx.garrolix.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mx.garrolix.kiosk.R;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCheckBox grantHardware;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText pin2Input;

  @NonNull
  public final TextInputLayout pin2Layout;

  @NonNull
  public final TextInputEditText pinInput;

  @NonNull
  public final TextInputLayout pinLayout;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextInputEditText urlInput;

  @NonNull
  public final TextInputLayout urlLayout;

  /**
   * Private; bind is the only caller and passes views already checked for null. Each input and its
   * layout are stored separately, so code can reach either one without searching the hierarchy.
   */
  private ActivitySetupBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCheckBox grantHardware, @NonNull TextInputEditText nameInput,
      @NonNull TextInputEditText pin2Input, @NonNull TextInputLayout pin2Layout,
      @NonNull TextInputEditText pinInput, @NonNull TextInputLayout pinLayout,
      @NonNull MaterialButton saveButton, @NonNull TextInputEditText urlInput,
      @NonNull TextInputLayout urlLayout) {
    this.rootView = rootView;
    this.grantHardware = grantHardware;
    this.nameInput = nameInput;
    this.pin2Input = pin2Input;
    this.pin2Layout = pin2Layout;
    this.pinInput = pinInput;
    this.pinLayout = pinLayout;
    this.saveButton = saveButton;
    this.urlInput = urlInput;
    this.urlLayout = urlLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the ScrollView root rather than
    // parent. A true attachToParent then adds it explicitly, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * ViewBindings.findChildViewById searches below rootView, never rootView itself, and returns its
   * match cast to the declared type. A view of another class with one of these ids therefore
   * throws ClassCastException.
   */
  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.grantHardware;
      MaterialCheckBox grantHardware = ViewBindings.findChildViewById(rootView, id);
      if (grantHardware == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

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

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.urlInput;
      TextInputEditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.urlLayout;
      TextInputLayout urlLayout = ViewBindings.findChildViewById(rootView, id);
      if (urlLayout == null) {
        break missingId;
      }

      // The ScrollView cast comes after all lookups, so a wrong root type shows up only when every
      // id was found.
      return new ActivitySetupBinding((ScrollView) rootView, grantHardware, nameInput, pin2Input,
          pin2Layout, pinInput, pinLayout, saveButton, urlInput, urlLayout);
    }
    // With pinInput and urlLayout both missing, pinInput is reported, because checking stops at
    // the first gap. The resource name includes the package and type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
