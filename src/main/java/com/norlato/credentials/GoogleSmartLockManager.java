/*
 * Singleton that saves, requests and deletes Smart Lock credentials. It runs SaveCredentialsTask,
 * GetCredentialsTask or DeleteCredentialsTask on the application's task manager and reports
 * outcomes to at most one CredentialListener and one SaveListener. Results needing a resolution
 * are handed to the listeners as a Status, and the resolution's outcome is expected back through
 * onActivityResult with the matching request code. Listener fields are read when a result arrives,
 * not when the request starts, so the listener set at that moment is the one notified.
 */
package com.norlato.credentials;

import android.app.Activity;
import android.content.Intent;

import com.norlato.core.logging.Logger;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * A class for {@link #saveCredentials(String, String) saving}, {@link #requestCredentials() requesting},
 * {@link #deleteCredentials(String, String) deleting}, and performing callbacks using the
 * {@link #getInstance() singleton instance} of the manager. Callbacks are only performed for the
 * listeners that have been set.
 */
public class GoogleSmartLockManager
{
    /** Callbacks for credential requests */
    public interface CredentialListener
    {
        /**
         * Receives credentials both from a direct successful request and from onActivityResult
         * after a resolution.
         */
        void onCredentialRetrieved(final Credential credential); // The User's Credential
        /**
         * Called only for RESOLUTION_REQUIRED, with a Status the listener can use to start the
         * resolution; other failures are only logged.
         */
        void onCredentialRequestFailed(final Status status);
    }

    /** Callbacks for saving credentials */
    public interface SaveListener
    {
        void onSaveSuccess();
        /**
         * Called only when the save Status is RESOLUTION_REQUIRED.
         */
        void onSaveFailed(final Status resolutionResultCode);
    }

    /**
     * The instance is created when this first loads Holder.
     */
    public static GoogleSmartLockManager getInstance()
    {
        return Holder.instance;
    }

    /**
     * Each listener is a single slot: setting one replaces the previous one, and null turns off
     * that kind of callback.
     */
    private CredentialListener credentialListener;
    private SaveListener saveListener;

    private GoogleSmartLockManager()
    {
        // Singleton
    }

    public void setCredentialListener(final CredentialListener credentialListener)
    {
        this.credentialListener = credentialListener;
    }

    public void setSaveListener(final SaveListener saveListener)
    {
        this.saveListener = saveListener;
    }

    public void requestCredentials()
    {
        NorlaToApplication.getInstance()
                          .getTaskManager()
                          .execute(new GetCredentialsTask(), new TaskListener<CredentialRequestResult>()
                          {
                              @Override
                              protected void onSuccess(final CredentialRequestResult result)
                              {
                                  super.onSuccess(result);

                                  Status status = result.getStatus();
                                  switch (status.getStatusCode())
                                  {

                                      case CommonStatusCodes.SUCCESS:
                                      {
                                          // A successful result is forwarded only when the
                                          // credential has no account type. Credentials with an
                                          // account type are dropped without a callback or log.
                                          if (result.getCredential().getAccountType() == null)
                                          {
                                              if (credentialListener != null)
                                              {
                                                  credentialListener.onCredentialRetrieved(result.getCredential());
                                              }
                                          }
                                          break;
                                      }
                                      case CommonStatusCodes.RESOLUTION_REQUIRED:
                                      {
                                          if (credentialListener != null)
                                              credentialListener.onCredentialRequestFailed(result.getStatus());
                                          break;
                                      }
                                      // Every other status only logs a warning; the credential
                                      // listener is not called.
                                      default:
                                      {
                                          Logger.logWarning("GoogleSmartLock", "STATUS: " +
                                                  "Unsuccessful credential request.");
                                          break;
                                      }

                                  }
                              }
                          });
    }

    public void saveCredentials(final String accountId, final String password)
    {
        NorlaToApplication.getInstance()
                          .getTaskManager()
                          .execute(new SaveCredentialsTask(accountId, password), new TaskListener<Status>()
                          {
                              @Override
                              protected void onSuccess(final Status status)
                              {
                                  super.onSuccess(status);
                                  switch (status.getStatusCode())
                                  {
                                      // SUCCESS has no break and falls into default, so success
                                      // and every status other than RESOLUTION_REQUIRED end in
                                      // onSaveSuccess.
                                      case CommonStatusCodes.SUCCESS:
                                          Logger.log("GoogleSmartLock", "SAVE: OK");

                                      default:
                                          if (saveListener != null)
                                              saveListener.onSaveSuccess();
                                          break;

                                      // Although listed after default, this case still matches
                                      // RESOLUTION_REQUIRED, the only status reported through
                                      // onSaveFailed.
                                      case CommonStatusCodes.RESOLUTION_REQUIRED:
                                          if (saveListener != null)
                                              saveListener.onSaveFailed(status);
                                          break;
                                  }
                              }

                              @Override
                              protected void onFailure(final Exception exception)
                              {
                                  super.onFailure(exception);
                                  // A save that could not run still ends the save step.
                                  if (saveListener != null)
                                      saveListener.onSaveSuccess();
                              }
                          });
    }

    /**
     * Deletes credentials that successfully match the given accountId & password.
     *
     * @param accountId the accountId to remove
     * @param password  the password to remove
     */
    public void deleteCredentials(final String accountId, final String password)
    {
        NorlaToApplication.getInstance()
                          .getTaskManager()
                          .execute(new DeleteCredentialsTask(accountId, password), new TaskListener<Status>()
                          {
                              @Override
                              protected void onSuccess(final Status status)
                              {
                                  super.onSuccess(status);
                                  // Only success is logged; a failed status or task error produces
                                  // no callback, since deleteCredentials takes no listener.
                                  if (status.isSuccess())
                                  {
                                      Logger.log("GoogleSmartLock", "DELETE: OK");
                                  }
                              }
                          });
    }

    /**
     * This should be called from the Activity's {@link android.app.Activity#onActivityResult(int, int,
     * android.content.Intent) onActivityResult}, to pass on the results of the credential read and
     * save requests.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request codes for the read and save resolutions; whoever starts those resolutions must
        // use these same values for the results to be recognised here.
        final int REQUEST_CODE_CREDENTIALS = 4345;
        final int REQUEST_CODE_SAVE = 4346;

        // Handle 'read' result.
        if (requestCode == REQUEST_CODE_CREDENTIALS)
        {
            // The credential is delivered only for RESULT_OK with a listener and an Intent. Any
            // other combination, including a missing listener, just logs the result code and
            // Intent.
            if (resultCode == Activity.RESULT_OK && credentialListener != null && data != null)
            {
                // Reads the credential extra from the result Intent; this is null if the extra is
                // missing.
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                credentialListener.onCredentialRetrieved(credential);
            }
            else
            {
                Logger.log("GoogleSmartLock", "Failed to retrieve Google Smartlock credentials, resultCode = %s, data = %s", resultCode, data);
            }

            // Handle 'save' result.
        }
        else if (requestCode == REQUEST_CODE_SAVE)
        {
            // Any result of the save resolution, OK or cancelled, is reported as onSaveSuccess.
            if (saveListener != null)
            {
                saveListener.onSaveSuccess();
            }
        }
    }

    /** Holds a Singleton instance of the GoogleSmartLockManager */
    private static class Holder
    {
        /**
         * Built when Holder is first loaded by getInstance; the constructor does no work.
         */
        public static GoogleSmartLockManager instance = new GoogleSmartLockManager();
    }
}
