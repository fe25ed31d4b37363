/*
 * Tracks the user's current program in memory and keeps the preferred video quality consistent
 * with it. The program is cleared and fetched again on login, session-submit and app-language
 * broadcasts, and on locale changes when no app language is set and the languages agree;
 * USER_PROGRAM updates from UpdatesManager replace it or clear it. refreshProgram and loadProgram
 * both run a task and pass the result through updateProgram, which stores it, sends change
 * broadcasts and forces 480p when the program has no HD video. No method is synchronized.
 */
package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.session.Video;
import com.norlato.api.domain.session.Video.VideoQuality;
import com.norlato.api.domain.update.ProgramUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.k.CurrentProgramTask;
import com.norlato.tasks.k.SetProgramTask;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ProgramManager {

    /**
     * Despite its name, this receiver handles all three local actions registered in
     * registerReceivers.
     */
    private final IntentReceiverBase sessionReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            clearProgram();
        }
    };

    private final IntentReceiverBase localeReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            // Reload when no app language is set and the system and app locale languages match
            if (AppLocale.isLanguageUnset()) {
                Locale systemLocale = AppLocale.getSystemLocale();
                Locale appLocale = AppLocale.getAppLocale();
                if (Objects.equals(systemLocale.getLanguage(), appLocale.getLanguage())) {
                    clearProgram();
                }
            }
        }
    };

    // Program
    private UserProgram program;

    public static ProgramManager getInstance() {
        return InstanceHolder.instance;
    }

    private ProgramManager() {
    }

    public void registerReceivers() {
        IntentFilter local = new IntentFilter();
        local.addAction("ApplicationState.ACTION_LOGIN");
        local.addAction("SubmitSessionTask.ACTION_SESSION_SUBMITTED");
        local.addAction("ACTION_APP_LANGUAGE_CHANGED");
        sessionReceiver.registerLocal(local);

        IntentFilter global = new IntentFilter();
        global.addAction(Intent.ACTION_LOCALE_CHANGED);
        localeReceiver.registerGlobal(global);

        // Setup Updates
        UpdatesManager.getInstance().addListener(new UpdatesManager.UpdateListener(UpdateObjectType.USER_PROGRAM) {
            @Override
            public void onUpdates(List<Update> updates) {
                if (!updates.isEmpty()) {
                    // Only the last update in the batch is used, and it is cast to ProgramUpdate.
                    ProgramUpdate programUpdate = (ProgramUpdate) updates.get(updates.size() - 1);
                    UserProgram userProgram = programUpdate.getObject();
                    if (userProgram != null) {
                        if (userProgram.isCompleted()) {
                            // A completed program is cleared and fetched again before the
                            // completion broadcast goes out.
                            clearProgram();
                            BroadcastHelper.sendLocalBroadcast(new Intent("ProgramManager.ACTION_PROGRAM_COMPLETED"));
                        } else {
                            updateProgram(userProgram);
                        }
                    }
                }
            }
        });
    }

    public UserProgram getProgram() {
        return program;
    }

    public void clearProgram() {
        // The field is set to null first, so getProgram returns null until the fetch succeeds;
        // passing null means no listener is told.
        program = null;
        refreshProgram(null);
    }

    public void refreshProgram(final Listener listener) {
        CurrentProgramTask task = new CurrentProgramTask();
        NorlaToApplication.getInstance().getTaskManager().execute(task, new TaskListener<UserProgram>() {
            @Override
            protected void onSuccess(UserProgram result) {
                super.onSuccess(result);
                // A null result also goes through updateProgram, which then switches quality to
                // 480p.
                updateProgram(result);

                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    public void loadProgram(String programId, final Listener listener) {
        SetProgramTask task = new SetProgramTask(programId);
        NorlaToApplication.getInstance().getTaskManager().execute(task, new TaskListener<UserProgram>() {
            @Override
            protected void onSuccess(UserProgram result) {
                super.onSuccess(result);
                // The program set by SetProgramTask becomes current exactly as a refreshed one
                // does.
                updateProgram(result);

                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    private void updateProgram(UserProgram newProgram) {
        UserProgram oldProgram = program;
        program = newProgram;

        // Send Broadcasts if there was a change to the program object.
        if (newProgram != oldProgram) {
            if (Objects.equals(newProgram, oldProgram)) {
                BroadcastHelper.sendLocalBroadcast(new Intent("ProgramManager.ACTION_PROGRAM_UPDATED"));
            } else if (newProgram != null) {
                BroadcastHelper.sendLocalBroadcast(new Intent("ProgramManager.ACTION_PROGRAM_CHANGED"));
            }
        }

        // Validate Video Quality
        if (newProgram == null || (newProgram.getProgram() != null && !newProgram.getProgram().hasHdVideo())) {
            Logger.log("ProgramManager", "Current Program doesn't have HD Video. Switching to SD Video.");
            // Goes through setVideoQuality, so nothing is broadcast when quality is already 480p.
            setVideoQuality(Video.VideoQuality.VIDEO_480P);
        }
    }

    public VideoQuality getVideoQuality() {
        // The quality is read from AppStatePrefs, so it persists across restarts.
        return AppStatePrefs.getPreferredVideoQuality();
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        // Validate Quality Change
        if (videoQuality == Video.VideoQuality.VIDEO_720P && !AppStatePrefs.isFullOrLimitedSupport()) {
            return;
        }

        // The preference is saved and the broadcast sent only when the quality actually changes.
        if (videoQuality != getVideoQuality()) {
            AppStatePrefs.setPreferredVideoQuality(videoQuality);
            BroadcastHelper.sendLocalBroadcast(new Intent("ApplicationState.ACTION_CONFIG_SYSTEM_VIDEO_QUALITY_CHANGED"));
        }
    }

    private static class InstanceHolder {
        public static ProgramManager instance = new ProgramManager();
    }

    public interface Listener {
        void onSuccess(UserProgram program);
        void onError(Exception e);
    }
}
