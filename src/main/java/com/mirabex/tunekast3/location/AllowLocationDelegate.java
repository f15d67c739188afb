/*
 * Callbacks through which location consent and location-settings dialogs are shown to the user.
 */
package com.mirabex.tunekast3.location;

public interface AllowLocationDelegate {
    void showDialog(Runnable onAccept, Runnable onCancel);

    void showEnableGPSDialog(Runnable onSuccess, Runnable onCancel);

    void cantOpenEnableGPSDialog();
}
