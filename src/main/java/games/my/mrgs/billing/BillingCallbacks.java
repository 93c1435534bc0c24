/*
 * MRGSBilling.onActivityStarted and onActivityStopped call these on the current backend when it
 * implements this interface.
 */
package games.my.mrgs.billing;

/** A backend that follows the activity lifecycle. */
public interface BillingCallbacks {
    void onStart();

    void onStop();
}
