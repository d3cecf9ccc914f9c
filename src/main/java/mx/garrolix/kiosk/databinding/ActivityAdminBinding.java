/*
 * Holds typed references to every view of the activity_admin layout, so screen code can reach each
 * one without its own id lookups and casts. A caller gets an instance from one of the inflate
 * methods, which inflate the layout and pass its root to bind, or by calling bind directly on a
 * view tree already inflated from that layout. bind resolves each id under the root in a fixed
 * order. It either builds the binding with every reference filled, or throws an exception naming
 * the first id it could not find. After that the object holds no other state: its fields point to
 * the same views for its whole life, and getRoot hands back the top LinearLayout for the caller to
 * place on screen.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mx.garrolix.kiosk.R;

/**
 * Implements ViewBinding so that generic helpers can ask for the root view. All other access goes
 * through the public fields, which are set once and never reassigned.
 */
public final class ActivityAdminBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the same view object bind received, held
   * as a LinearLayout after the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view field is final. Only bind calls the constructor, and it checks each lookup
   * for null first, so no field is null in any instance. The fields are sorted by name in
   * case-sensitive order (orientPortrait before orientationGroup, printTestButton before
   * printerRefreshButton), the same order in which bind resolves them.
   */
  @NonNull
  public final MaterialSwitch adminButtonSwitch;

  @NonNull
  public final MaterialButton bootPermissionButton;

  /**
   * This is one of several plain TextView fields, with hardwareSummary, kioskStatus,
   * printerStatus, remoteStatus, updateStatus and versionText. The binding only exposes them, so
   * whatever text they show is set by the code that holds this object.
   */
  @NonNull
  public final TextView bootStatus;

  @NonNull
  public final MaterialSwitch bootSwitch;

  @NonNull
  public final MaterialSwitch cameraSwitch;

  @NonNull
  public final MaterialButton changePinButton;

  @NonNull
  public final MaterialButton clearOwnerButton;

  @NonNull
  public final MaterialSwitch clearSessionSwitch;

  @NonNull
  public final MaterialButton diagnosticsButton;

  @NonNull
  public final MaterialButton exitKioskButton;

  @NonNull
  public final TextView hardwareSummary;

  @NonNull
  public final MaterialButton homeAliasButton;

  @NonNull
  public final MaterialButton homeButton;

  @NonNull
  public final MaterialButton homeSettingsButton;

  /**
   * hostsInput and hostsLayout are bound as two separate fields, as are the origins, reload and
   * url pairs. bind only requires both ids to exist under the root and does not check how the two
   * views are nested.
   */
  @NonNull
  public final TextInputEditText hostsInput;

  @NonNull
  public final TextInputLayout hostsLayout;

  @NonNull
  public final MaterialSwitch immersiveSwitch;

  @NonNull
  public final MaterialSwitch keepOnSwitch;

  @NonNull
  public final TextView kioskStatus;

  @NonNull
  public final MaterialSwitch locationSwitch;

  @NonNull
  public final MaterialSwitch lockTaskSwitch;

  /**
   * nameInput is the one edit text with no matching layout field, so code working with it has only
   * the TextInputEditText reference.
   */
  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final MaterialButton openDrawerButton;

  /**
   * The three orient buttons and orientationGroup are four independent references. Code can read
   * the group's checked button id or change a single button directly; the binding itself ties none
   * of them together.
   */
  @NonNull
  public final MaterialButton orientAuto;

  @NonNull
  public final MaterialButton orientLandscape;

  @NonNull
  public final MaterialButton orientPortrait;

  @NonNull
  public final MaterialButtonToggleGroup orientationGroup;

  @NonNull
  public final TextInputEditText originsInput;

  @NonNull
  public final TextInputLayout originsLayout;

  /**
   * The paper buttons and paperGroup follow the same pattern as the orientation set: four separate
   * references whose ids must all be present.
   */
  @NonNull
  public final MaterialButton paper58;

  @NonNull
  public final MaterialButton paper80;

  @NonNull
  public final MaterialButton paperAuto;

  @NonNull
  public final MaterialButtonToggleGroup paperGroup;

  @NonNull
  public final MaterialButton pinSettingsButton;

  @NonNull
  public final MaterialButton printTestButton;

  @NonNull
  public final MaterialButton printerRefreshButton;

  @NonNull
  public final TextView printerStatus;

  @NonNull
  public final MaterialButton printersButton;

  @NonNull
  public final MaterialSwitch reconnectSwitch;

  @NonNull
  public final MaterialButton reloadButton;

  @NonNull
  public final TextInputEditText reloadInput;

  @NonNull
  public final TextInputLayout reloadLayout;

  @NonNull
  public final MaterialButton remoteEndButton;

  @NonNull
  public final TextView remoteStatus;

  @NonNull
  public final MaterialButton remoteSupportButton;

  @NonNull
  public final MaterialSwitch reprintSwitch;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialButton testBridgeButton;

  /**
   * Typed as MaterialToolbar, so the view with this id must be that class or a subclass. Otherwise
   * the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton updateButton;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final MaterialSwitch uploadSwitch;

  @NonNull
  public final TextInputEditText urlInput;

  @NonNull
  public final TextInputLayout urlLayout;

  @NonNull
  public final TextView versionText;

  /**
   * Private, so bind is the only way to create an instance, and bind calls it only after every
   * lookup has succeeded. The constructor itself does no checks; it only copies its arguments into
   * the fields.
   */
  private ActivityAdminBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialSwitch adminButtonSwitch, @NonNull MaterialButton bootPermissionButton,
      @NonNull TextView bootStatus, @NonNull MaterialSwitch bootSwitch,
      @NonNull MaterialSwitch cameraSwitch, @NonNull MaterialButton changePinButton,
      @NonNull MaterialButton clearOwnerButton, @NonNull MaterialSwitch clearSessionSwitch,
      @NonNull MaterialButton diagnosticsButton, @NonNull MaterialButton exitKioskButton,
      @NonNull TextView hardwareSummary, @NonNull MaterialButton homeAliasButton,
      @NonNull MaterialButton homeButton, @NonNull MaterialButton homeSettingsButton,
      @NonNull TextInputEditText hostsInput, @NonNull TextInputLayout hostsLayout,
      @NonNull MaterialSwitch immersiveSwitch, @NonNull MaterialSwitch keepOnSwitch,
      @NonNull TextView kioskStatus, @NonNull MaterialSwitch locationSwitch,
      @NonNull MaterialSwitch lockTaskSwitch, @NonNull TextInputEditText nameInput,
      @NonNull MaterialButton openDrawerButton, @NonNull MaterialButton orientAuto,
      @NonNull MaterialButton orientLandscape, @NonNull MaterialButton orientPortrait,
      @NonNull MaterialButtonToggleGroup orientationGroup, @NonNull TextInputEditText originsInput,
      @NonNull TextInputLayout originsLayout, @NonNull MaterialButton paper58,
      @NonNull MaterialButton paper80, @NonNull MaterialButton paperAuto,
      @NonNull MaterialButtonToggleGroup paperGroup, @NonNull MaterialButton pinSettingsButton,
      @NonNull MaterialButton printTestButton, @NonNull MaterialButton printerRefreshButton,
      @NonNull TextView printerStatus, @NonNull MaterialButton printersButton,
      @NonNull MaterialSwitch reconnectSwitch, @NonNull MaterialButton reloadButton,
      @NonNull TextInputEditText reloadInput, @NonNull TextInputLayout reloadLayout,
      @NonNull MaterialButton remoteEndButton, @NonNull TextView remoteStatus,
      @NonNull MaterialButton remoteSupportButton, @NonNull MaterialSwitch reprintSwitch,
      @NonNull MaterialButton saveButton, @NonNull MaterialButton testBridgeButton,
      @NonNull MaterialToolbar toolbar, @NonNull MaterialButton updateButton,
      @NonNull TextView updateStatus, @NonNull MaterialSwitch uploadSwitch,
      @NonNull TextInputEditText urlInput, @NonNull TextInputLayout urlLayout,
      @NonNull TextView versionText) {
    // The assignments follow the field order. Adding a view means adding a field, a parameter, an
    // assignment here, a lookup in bind and an argument in bind's constructor call, each in its
    // matching position.
    this.rootView = rootView;
    this.adminButtonSwitch = adminButtonSwitch;
    this.bootPermissionButton = bootPermissionButton;
    this.bootStatus = bootStatus;
    this.bootSwitch = bootSwitch;
    this.cameraSwitch = cameraSwitch;
    this.changePinButton = changePinButton;
    this.clearOwnerButton = clearOwnerButton;
    this.clearSessionSwitch = clearSessionSwitch;
    this.diagnosticsButton = diagnosticsButton;
    this.exitKioskButton = exitKioskButton;
    this.hardwareSummary = hardwareSummary;
    this.homeAliasButton = homeAliasButton;
    this.homeButton = homeButton;
    this.homeSettingsButton = homeSettingsButton;
    this.hostsInput = hostsInput;
    this.hostsLayout = hostsLayout;
    this.immersiveSwitch = immersiveSwitch;
    this.keepOnSwitch = keepOnSwitch;
    this.kioskStatus = kioskStatus;
    this.locationSwitch = locationSwitch;
    this.lockTaskSwitch = lockTaskSwitch;
    this.nameInput = nameInput;
    this.openDrawerButton = openDrawerButton;
    this.orientAuto = orientAuto;
    this.orientLandscape = orientLandscape;
    this.orientPortrait = orientPortrait;
    this.orientationGroup = orientationGroup;
    this.originsInput = originsInput;
    this.originsLayout = originsLayout;
    this.paper58 = paper58;
    this.paper80 = paper80;
    this.paperAuto = paperAuto;
    this.paperGroup = paperGroup;
    this.pinSettingsButton = pinSettingsButton;
    this.printTestButton = printTestButton;
    this.printerRefreshButton = printerRefreshButton;
    this.printerStatus = printerStatus;
    this.printersButton = printersButton;
    this.reconnectSwitch = reconnectSwitch;
    this.reloadButton = reloadButton;
    this.reloadInput = reloadInput;
    this.reloadLayout = reloadLayout;
    this.remoteEndButton = remoteEndButton;
    this.remoteStatus = remoteStatus;
    this.remoteSupportButton = remoteSupportButton;
    this.reprintSwitch = reprintSwitch;
    this.saveButton = saveButton;
    this.testBridgeButton = testBridgeButton;
    this.toolbar = toolbar;
    this.updateButton = updateButton;
    this.updateStatus = updateStatus;
    this.uploadSwitch = uploadSwitch;
    this.urlInput = urlInput;
    this.urlLayout = urlLayout;
    this.versionText = versionText;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout. This holds because bind cast the root
   * to LinearLayout before storing it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object on every call; nothing here inflates or looks anything up again.
    return rootView;
  }

  /**
   * Convenience form with no parent. The layout root gets no parent-derived layout params and is
   * not attached anywhere, so the caller must place getRoot() into a window or container itself.
   */
  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false. That is the only combination in which
    // a null parent is allowed.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. When it is true, parent is dereferenced
   * at addView, and a null parent throws NullPointerException there.
   */
  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching, so the returned view is the
    // layout root itself rather than parent. A non-null parent still lets the inflater build the
    // root's layout params from the parent's type.
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    // Attachment is done by hand here, after inflation and before bind, so the root is already
    // inside parent when bind runs. bind does not rely on this, because it searches only under the
    // root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every path to a binding goes through bind, so its null checks apply to freshly inflated
    // trees and pre-inflated trees alike.
    return bind(root);
  }

  /**
   * rootView must be the top LinearLayout of a tree holding all 55 ids. Each lookup is assigned to
   * a variable of a specific widget type, so a view with the right id but the wrong class throws
   * ClassCastException at that assignment instead of being reported as missing.
   */
  @NonNull
  public static ActivityAdminBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which names it in the exception below.
    int id;
    // The labeled block lets each failed lookup leave early with a plain break. Control reaches
    // the return inside the block only when all 55 checks pass, so the code after the block runs
    // only for a missing view.
    missingId: {
      // id is set before each lookup, so at any break it already holds the id that failed. Setting
      // it after the lookup would make the message name the previous view instead.
      id = R.id.adminButtonSwitch;
      MaterialSwitch adminButtonSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminButtonSwitch == null) {
        break missingId;
      }

      id = R.id.bootPermissionButton;
      MaterialButton bootPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (bootPermissionButton == null) {
        break missingId;
      }

      id = R.id.bootStatus;
      TextView bootStatus = ViewBindings.findChildViewById(rootView, id);
      if (bootStatus == null) {
        break missingId;
      }

      id = R.id.bootSwitch;
      MaterialSwitch bootSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bootSwitch == null) {
        break missingId;
      }

      id = R.id.cameraSwitch;
      MaterialSwitch cameraSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitch == null) {
        break missingId;
      }

      id = R.id.changePinButton;
      MaterialButton changePinButton = ViewBindings.findChildViewById(rootView, id);
      if (changePinButton == null) {
        break missingId;
      }

      id = R.id.clearOwnerButton;
      MaterialButton clearOwnerButton = ViewBindings.findChildViewById(rootView, id);
      if (clearOwnerButton == null) {
        break missingId;
      }

      id = R.id.clearSessionSwitch;
      MaterialSwitch clearSessionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (clearSessionSwitch == null) {
        break missingId;
      }

      id = R.id.diagnosticsButton;
      MaterialButton diagnosticsButton = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsButton == null) {
        break missingId;
      }

      id = R.id.exitKioskButton;
      MaterialButton exitKioskButton = ViewBindings.findChildViewById(rootView, id);
      if (exitKioskButton == null) {
        break missingId;
      }

      id = R.id.hardwareSummary;
      TextView hardwareSummary = ViewBindings.findChildViewById(rootView, id);
      if (hardwareSummary == null) {
        break missingId;
      }

      id = R.id.homeAliasButton;
      MaterialButton homeAliasButton = ViewBindings.findChildViewById(rootView, id);
      if (homeAliasButton == null) {
        break missingId;
      }

      id = R.id.homeButton;
      MaterialButton homeButton = ViewBindings.findChildViewById(rootView, id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.homeSettingsButton;
      MaterialButton homeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (homeSettingsButton == null) {
        break missingId;
      }

      // The order of lookups decides which id is reported. If both hostsInput and urlLayout are
      // absent, the break happens here, the message names hostsInput, and urlLayout is never
      // looked up.
      id = R.id.hostsInput;
      TextInputEditText hostsInput = ViewBindings.findChildViewById(rootView, id);
      if (hostsInput == null) {
        break missingId;
      }

      id = R.id.hostsLayout;
      TextInputLayout hostsLayout = ViewBindings.findChildViewById(rootView, id);
      if (hostsLayout == null) {
        break missingId;
      }

      id = R.id.immersiveSwitch;
      MaterialSwitch immersiveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (immersiveSwitch == null) {
        break missingId;
      }

      id = R.id.keepOnSwitch;
      MaterialSwitch keepOnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (keepOnSwitch == null) {
        break missingId;
      }

      id = R.id.kioskStatus;
      TextView kioskStatus = ViewBindings.findChildViewById(rootView, id);
      if (kioskStatus == null) {
        break missingId;
      }

      id = R.id.locationSwitch;
      MaterialSwitch locationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (locationSwitch == null) {
        break missingId;
      }

      id = R.id.lockTaskSwitch;
      MaterialSwitch lockTaskSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lockTaskSwitch == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.openDrawerButton;
      MaterialButton openDrawerButton = ViewBindings.findChildViewById(rootView, id);
      if (openDrawerButton == null) {
        break missingId;
      }

      id = R.id.orientAuto;
      MaterialButton orientAuto = ViewBindings.findChildViewById(rootView, id);
      if (orientAuto == null) {
        break missingId;
      }

      id = R.id.orientLandscape;
      MaterialButton orientLandscape = ViewBindings.findChildViewById(rootView, id);
      if (orientLandscape == null) {
        break missingId;
      }

      id = R.id.orientPortrait;
      MaterialButton orientPortrait = ViewBindings.findChildViewById(rootView, id);
      if (orientPortrait == null) {
        break missingId;
      }

      // Looked up after its three buttons only because of name order. The lookups do not depend on
      // each other, so reordering them changes only which missing id is reported first.
      id = R.id.orientationGroup;
      MaterialButtonToggleGroup orientationGroup = ViewBindings.findChildViewById(rootView, id);
      if (orientationGroup == null) {
        break missingId;
      }

      id = R.id.originsInput;
      TextInputEditText originsInput = ViewBindings.findChildViewById(rootView, id);
      if (originsInput == null) {
        break missingId;
      }

      id = R.id.originsLayout;
      TextInputLayout originsLayout = ViewBindings.findChildViewById(rootView, id);
      if (originsLayout == null) {
        break missingId;
      }

      id = R.id.paper58;
      MaterialButton paper58 = ViewBindings.findChildViewById(rootView, id);
      if (paper58 == null) {
        break missingId;
      }

      id = R.id.paper80;
      MaterialButton paper80 = ViewBindings.findChildViewById(rootView, id);
      if (paper80 == null) {
        break missingId;
      }

      id = R.id.paperAuto;
      MaterialButton paperAuto = ViewBindings.findChildViewById(rootView, id);
      if (paperAuto == null) {
        break missingId;
      }

      id = R.id.paperGroup;
      MaterialButtonToggleGroup paperGroup = ViewBindings.findChildViewById(rootView, id);
      if (paperGroup == null) {
        break missingId;
      }

      id = R.id.pinSettingsButton;
      MaterialButton pinSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (pinSettingsButton == null) {
        break missingId;
      }

      id = R.id.printTestButton;
      MaterialButton printTestButton = ViewBindings.findChildViewById(rootView, id);
      if (printTestButton == null) {
        break missingId;
      }

      id = R.id.printerRefreshButton;
      MaterialButton printerRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (printerRefreshButton == null) {
        break missingId;
      }

      id = R.id.printerStatus;
      TextView printerStatus = ViewBindings.findChildViewById(rootView, id);
      if (printerStatus == null) {
        break missingId;
      }

      id = R.id.printersButton;
      MaterialButton printersButton = ViewBindings.findChildViewById(rootView, id);
      if (printersButton == null) {
        break missingId;
      }

      id = R.id.reconnectSwitch;
      MaterialSwitch reconnectSwitch = ViewBindings.findChildViewById(rootView, id);
      if (reconnectSwitch == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      MaterialButton reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.reloadInput;
      TextInputEditText reloadInput = ViewBindings.findChildViewById(rootView, id);
      if (reloadInput == null) {
        break missingId;
      }

      id = R.id.reloadLayout;
      TextInputLayout reloadLayout = ViewBindings.findChildViewById(rootView, id);
      if (reloadLayout == null) {
        break missingId;
      }

      id = R.id.remoteEndButton;
      MaterialButton remoteEndButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteEndButton == null) {
        break missingId;
      }

      id = R.id.remoteStatus;
      TextView remoteStatus = ViewBindings.findChildViewById(rootView, id);
      if (remoteStatus == null) {
        break missingId;
      }

      id = R.id.remoteSupportButton;
      MaterialButton remoteSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteSupportButton == null) {
        break missingId;
      }

      id = R.id.reprintSwitch;
      MaterialSwitch reprintSwitch = ViewBindings.findChildViewById(rootView, id);
      if (reprintSwitch == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.testBridgeButton;
      MaterialButton testBridgeButton = ViewBindings.findChildViewById(rootView, id);
      if (testBridgeButton == null) {
        break missingId;
      }

      // A view found here but of another class fails with ClassCastException at this assignment,
      // before the null check, so it never reaches the missing-view message.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.updateButton;
      MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.uploadSwitch;
      MaterialSwitch uploadSwitch = ViewBindings.findChildViewById(rootView, id);
      if (uploadSwitch == null) {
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

      // This is the last check. Getting past it means all 55 references are non-null, which the
      // constructor's @NonNull parameters assume.
      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout happens only here, after all lookups. A root of the
      // wrong type with every id present therefore throws ClassCastException rather than the
      // missing-view exception.
      return new ActivityAdminBinding((LinearLayout) rootView, adminButtonSwitch,
          bootPermissionButton, bootStatus, bootSwitch, cameraSwitch, changePinButton,
          clearOwnerButton, clearSessionSwitch, diagnosticsButton, exitKioskButton, hardwareSummary,
          homeAliasButton, homeButton, homeSettingsButton, hostsInput, hostsLayout, immersiveSwitch,
          keepOnSwitch, kioskStatus, locationSwitch, lockTaskSwitch, nameInput, openDrawerButton,
          orientAuto, orientLandscape, orientPortrait, orientationGroup, originsInput,
          originsLayout, paper58, paper80, paperAuto, paperGroup, pinSettingsButton, printTestButton,
          printerRefreshButton, printerStatus, printersButton, reconnectSwitch, reloadButton,
          reloadInput, reloadLayout, remoteEndButton, remoteStatus, remoteSupportButton,
          reprintSwitch, saveButton, testBridgeButton, toolbar, updateButton, updateStatus,
          uploadSwitch, urlInput, urlLayout, versionText);
    }
    // getResourceName turns the numeric id back into its full name, in the package:id/entry form.
    // A missing saveButton, for example, would read mx.garrolix.kiosk:id/saveButton, so the
    // message is readable without an id table.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers of bind and inflate never get a partial
    // binding. Nothing here catches the exception, so it reaches whichever code asked for the
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
