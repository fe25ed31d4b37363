// Stand-in for the Fitbit app's single sign-on service (com.fitbit.serverinteraction.SsoService), which the host puts
// on the phone signed in with a Fitbit account (signIn). Its messenger answers the app's requests as the Fitbit app
// does: the current profile (what 2: the account's full and first name), and an authorization (what 1) with the
// request's state and a code for the account, which the backend's Fitbit SSO callback takes as the account.
package com.fitbit.serverinteraction;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SsoService extends Service {

    private static final String EXTRA = SsoService.class.getName() + ".";

    private static String account;
    private static String fullName;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::answer));

    /** The Fitbit account the Fitbit app is signed in with, and its owner's name. */
    public static void signIn(String fitbitAccount, String name) {
        account = fitbitAccount;
        fullName = name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean answer(Message request) {
        Bundle data = new Bundle();
        if (request.what == 2) {
            data.putString(EXTRA + "EXTRA_PROFILE_FULL_NAME", fullName);
            data.putString(EXTRA + "EXTRA_PROFILE_FIRST_NAME", fullName.split(" ")[0]);
        } else {
            data.putString(EXTRA + "EXTRA_STATE", request.getData().getString(EXTRA + "EXTRA_STATE"));
            data.putString(EXTRA + "EXTRA_CODE", account);
        }
        Message reply = Message.obtain();
        reply.setData(data);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            // the app that asked is gone
        }
        return true;
    }
}
