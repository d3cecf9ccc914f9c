/*
 * Gives typed access to the seven views of the activity_diagnostics layout, whose root is a
 * LinearLayout. The inflate overloads create the view hierarchy and hand its root to bind, and
 * bind may also be called on a hierarchy inflated elsewhere. bind resolves each id below the root
 * in a fixed order and throws on the first one it cannot find, so an instance exists only when all
 * fields are filled.
 */
package mx.garrolix.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import mx.garrolix.kiosk.R;

public final class ActivityDiagnosticsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton clearLogButton;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final MaterialButton crashTestButton;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final TextView reportText;

  @NonNull
  public final MaterialButton saveFileButton;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private and reached only from bind, which makes sure no argument is null. The final fields
   * keep these references fixed for the binding's lifetime.
   */
  private ActivityDiagnosticsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton clearLogButton, @NonNull MaterialButton copyButton,
      @NonNull MaterialButton crashTestButton, @NonNull MaterialButton refreshButton,
      @NonNull TextView reportText, @NonNull MaterialButton saveFileButton,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.clearLogButton = clearLogButton;
    this.copyButton = copyButton;
    this.crashTestButton = crashTestButton;
    this.refreshButton = refreshButton;
    this.reportText = reportText;
    this.saveFileButton = saveFileButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the hierarchy comes back unattached and without layout
    // params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached so that the returned view is the layout root. When attachToParent
    // is true, the root is added to parent afterwards, which throws NullPointerException if parent
    // is null.
    View root = inflater.inflate(R.layout.activity_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches the children of rootView and their subtrees, so the root's own id is never matched. A
   * found view of the wrong class throws ClassCastException at its assignment.
   */
  @NonNull
  public static ActivityDiagnosticsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.clearLogButton;
      MaterialButton clearLogButton = ViewBindings.findChildViewById(rootView, id);
      if (clearLogButton == null) {
        break missingId;
      }

      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.crashTestButton;
      MaterialButton crashTestButton = ViewBindings.findChildViewById(rootView, id);
      if (crashTestButton == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.reportText;
      TextView reportText = ViewBindings.findChildViewById(rootView, id);
      if (reportText == null) {
        break missingId;
      }

      id = R.id.saveFileButton;
      MaterialButton saveFileButton = ViewBindings.findChildViewById(rootView, id);
      if (saveFileButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDiagnosticsBinding((LinearLayout) rootView, clearLogButton, copyButton,
          crashTestButton, refreshButton, reportText, saveFileButton, toolbar);
    }
    // Here id holds the first id that was not found. For example, with reportText and toolbar both
    // absent, the message names reportText. getResourceName gives the package-qualified name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
