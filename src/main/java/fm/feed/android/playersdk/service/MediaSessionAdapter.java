/*
 * Keeps an Android media session and its playback notification in step with player events that
 * arrive on an Otto event bus, and turns the session's transport controls back into PlayerAction
 * posts on that same bus. Handlers receive events only between onStart and onDestroy. Status
 * events map the player's state to a PlaybackStateCompat constant. The session and its
 * notification manager are created together on the first PLAYING state and released together on
 * stop, end of playlist or destroy. Metadata is rebuilt from the current Play, the artwork and an
 * optional text manipulator whenever one of them changes.
 */
package fm.feed.android.playersdk.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import fm.feed.android.playersdk.NotificationTextManipulator;
import fm.feed.android.playersdk.PlayerState;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.service.bus.AssignArtwork;
import fm.feed.android.playersdk.service.bus.AssignPendingPlayerIntent;
import fm.feed.android.playersdk.service.bus.DisableNotifications;
import fm.feed.android.playersdk.service.bus.EventMessage;
import fm.feed.android.playersdk.service.bus.HandleMediaKeys;
import fm.feed.android.playersdk.service.bus.PlayerAction;
import fm.feed.android.playersdk.service.bus.ProgressUpdate;
import fm.feed.android.playersdk.view.NotificationStyle;
import fm.feed.android.playersdk.view.NotificationText;

public class MediaSessionAdapter{
  public static final String TAG = MediaSessionAdapter.class.getSimpleName();

  private MediaSessionCompat mediaSession;
  private MediaNotificationManager notificationManager;
  
  /**
   * Holds a PlaybackStateCompat constant, recomputed only on STATUS_UPDATED, SKIP_STATUS_UPDATED
   * and SKIP_FAILED events and read by updatePlaybackState.
   */
  private int playbackState;
  /**
   * Treated as seconds: updatePlaybackState multiplies it by 1000 for the session position, so 42
   * is reported as 42000 ms; a track change resets it to 0.
   */
  private int elapsedTime;
  
  /**
   * Set by onServiceReady and cleared by onDestroy; status updates are dropped while it is null.
   */
  private PlayInfo playInfo;
  private Play currentPlay;
  private Bitmap artwork;
  private PendingIntent playerIntent;
  
  private Service service;
  private Bus bus;
  /**
   * Once set, nothing in this class clears it, so no notification manager is created for any later
   * session.
   */
  private boolean notificationsDisabled;
  
  private NotificationStyle notificationStyle;
  
  /**
   * Defaults to true; applied when a session is created and also to a live session when it
   * changes.
   */
  private boolean mediaKeysEnabled;


  /**
   * Only stores dependencies and builds the launch intent; bus delivery starts in onStart.
   */
  public MediaSessionAdapter(Service service, Bus bus){
    this.service = service;
    this.bus = bus;
    this.artwork = null;
    notificationStyle = new NotificationStyle();
    playerIntent = createLaunchPendingIntent();
    notificationsDisabled = false;
    notificationManager = null;
    mediaKeysEnabled = true;
  }
  
  /**
   * Returns null when the package has no launch activity. Request code 0 with FLAG_UPDATE_CURRENT
   * makes repeated calls reuse the same PendingIntent and refresh its extras.
   */
  private PendingIntent createLaunchPendingIntent(){
    // The pending intent that is delivered when the user selects the non-dismissable notification
    PendingIntent launchIntent;
    // If provided, populate a PendingIntent to expand the notification to the Player's Activity
    Intent intent = service.getPackageManager().getLaunchIntentForPackage(service.getApplicationInfo().packageName);
    
    if (intent == null) {
      launchIntent = null;
    }else{
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      // If an instance of the activity already exists, bring it to the front
      // instead of creating a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      launchIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return launchIntent;
  }

  

  public void onStart(){
    Log.d(TAG, "onStart");
    bus.register(this);
  }

  /**
   * Clears playInfo and unregisters before releasing, so no further event can rebuild the session
   * after teardown.
   */
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    playInfo = null;
    
    bus.unregister(this);
    releaseMediaSession();
  }
  

  
  @Subscribe
  public void onServiceReady(PlayInfo playInfo){
    Log.d(TAG, "onServiceReady");
    this.playInfo = playInfo;
  }

  @Subscribe
  public void onProgressUpdate(ProgressUpdate progressUpdate){
    this.elapsedTime = progressUpdate.getElapsedTime();
  }

  @Subscribe
  public void onHandleMediaKeys(HandleMediaKeys handleMediaKeys){
    // Only a real change touches the session; with no session yet, the new value is just stored
    // and read when updatePlaybackState creates one.
    boolean oldMediaKeysEnabled = mediaKeysEnabled;
    mediaKeysEnabled = handleMediaKeys.getObject();
    
    if(oldMediaKeysEnabled != mediaKeysEnabled && mediaSession !=null){
      if(mediaKeysEnabled){
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);
      }else{
        // Zero flags plus a null callback stop the session from receiving media buttons and
        // transport controls.
        mediaSession.setFlags(0);
        mediaSession.setCallback(null);
      }
    }
  }

  @Subscribe
  public void onServiceStatusChange(EventMessage event){
    Log.d(TAG, "service status change to " + event.getStatus().name());
    // The three update statuses recompute the playback state, END_OF_PLAYLIST tears everything
    // down, and every other status only refreshes metadata.
    switch(event.getStatus()){
      case STATUS_UPDATED:
      case SKIP_STATUS_UPDATED:
      case SKIP_FAILED:
        if(playInfo == null){
          Log.e(TAG, "Status was updated, but no PlayInfo is available");
        }else{
          this.playbackState = mapPlayerStateToPlaybackState(playInfo.getState());
          updatePlaybackState();
        }
        break;
      case END_OF_PLAYLIST:
        // Power down the media session, etc. they should start over (if they pick more stations)
        releaseMediaSession();
        break;
      default:
        // Every other status updates the metadata of the current Play
        updateMetadata();
        break;
    }
  }

  /**
   * Several player states collapse into STATE_BUFFERING. Any state without its own case falls to
   * STATE_NONE, which updatePlaybackState treats like STATE_STOPPED and answers by releasing the
   * session.
   */
  private int mapPlayerStateToPlaybackState(PlayerState state){
    int mappedState;
    switch(state){
      case PAUSED:
        mappedState = PlaybackStateCompat.STATE_PAUSED;
        Log.d(TAG, "Mapped PAUSED to STATE_PAUSED");
        break;
      case PLAYING:
        mappedState = PlaybackStateCompat.STATE_PLAYING;
        Log.d(TAG, "Mapped PLAYING to STATE_PLAYING");
        break;
      case REQUESTING_SKIP:
        mappedState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
        Log.d(TAG, "Mapped REQUESTING_SKIP to STATE_SKIPPING_TO_NEXT");
        break;
      case STALLED:
      case UNINITIALIZED:
        mappedState = PlaybackStateCompat.STATE_BUFFERING;
        Log.d(TAG, "Mapped UNINITIALIZED or STALLED to STATE_BUFFERING");
        break;
      case TUNING:
        mappedState = PlaybackStateCompat.STATE_BUFFERING;
        Log.d(TAG, "Mapped TUNING to STATE_BUFFERING");
        break;
      case UNAVAILABLE:
        Log.d(TAG, "Mapped UNAVAILABLE to STATE_STOPPED");
        mappedState = PlaybackStateCompat.STATE_STOPPED;
        break;
      default:
        Log.d(TAG, "Mapped READY/TUNING/TUNED to STATE_NONE");
        mappedState = PlaybackStateCompat.STATE_NONE;
        break;
    }
    return mappedState;
  }

  @Subscribe
  public void onTrackChanged(Play currentPlay){
    Log.d(TAG, "Track changed");
    this.currentPlay = currentPlay;
    // A new play starts from zero, so the stale position of the previous track is not reported.
    this.elapsedTime = 0;
    // Does nothing until a session exists; the session's creation pushes this Play's metadata.
    updateMetadata();
  }

  @Subscribe
  public void onSetArtwork(AssignArtwork artwork){
    Log.d(TAG, "Artwork updated");
    this.artwork = artwork.getObject();
    updateMetadata();
  }

  @Subscribe
  public void onSetPendingIntent(AssignPendingPlayerIntent action){
    // The notification manager receives this intent only at construction, so only sessions created
    // after this call use the new intent.
    this.playerIntent = action.getObject();
    updateMetadata();
  }

  @Subscribe
  public void onSetNotificationIcons(NotificationStyle notificationStyle){
    // Stored for notification managers built later and pushed to the current one, if any.
    this.notificationStyle = notificationStyle;
    if(notificationManager != null){
      notificationManager.setNotificationIcons(notificationStyle);
    }
  }
  
  @Subscribe
  public void onDisableNotifications(DisableNotifications action){
    // Also cancels any notification already showing and drops its manager.
    this.notificationsDisabled = true;
    if(notificationManager != null){
      notificationManager.cancelNotification();
      notificationManager = null;
    }
  }
  
  
  
//////////////// METADATA / STATUS UPDATE HELPER METHODS //////////////

  private void updatePlaybackState(){
    // The session is created lazily, only on the first update whose state is PLAYING; earlier
    // updates are dropped. Creating it also pushes the current metadata.
    if(mediaSession == null){
      if(playbackState != PlaybackStateCompat.STATE_PLAYING){
        Log.d(TAG, "Ignoring state update since playback hasn't started yet");
        return;
      }
      Log.d(TAG, "Creating new media session");
      
      // Names RemoteReceiver as the media-button receiver component passed to the session
      // constructor.
      ComponentName remoteName = new ComponentName(service.getPackageName(), RemoteReceiver.class.getName());
      mediaSession = new MediaSessionCompat(service, "Music Service", remoteName, null);
      
      if(mediaKeysEnabled){
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);
      }
      
      // The session is activated before its token is handed to the notification manager.
      mediaSession.setActive(true);
      if(!notificationsDisabled){
        notificationManager = new MediaNotificationManager(service, bus, mediaSession.getSessionToken(), playerIntent, this.notificationStyle);
      }
      // Events that arrived before the session existed were skipped by updateMetadata, so the
      // current metadata is sent here.
      updateMetadata();
    }else if(playbackState == PlaybackStateCompat.STATE_NONE || playbackState == PlaybackStateCompat.STATE_STOPPED){
      if(mediaSession != null){
        Log.i(TAG, "Cancelling notification, since we're stopped");
        releaseMediaSession();
        return;
      }
    }
    
    long actions = 0;

    // Play/pause, rating and stop are always offered; skip-to-next is added only when playInfo
    // reports the play as skippable.
    actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SET_RATING | PlaybackStateCompat.ACTION_STOP;
    if(playInfo.isSkippable()){
      actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
    }

    // Only PLAYING advances the position; paused, buffering and skipping states report speed 0 so
    // clients hold the position still.
    float speed = playbackState == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0.0f;

    Log.d(TAG, "Playback state being updated");
    PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
      .setState(playbackState, elapsedTime * 1000, speed)
      .setActions(actions)
      .build();

    // Reached with a non-null session: either one existed or it was just created above.
    mediaSession.setPlaybackState(playbackStateCompat);
  }
  
  private void updateMetadata(){
    // Metadata needs a session; the first PLAYING state creates one and calls back here.
    if(mediaSession == null){
      Log.d(TAG, "Skipping attempt to update metadata before MediaSession is created");
      return;
    }
    
    Log.d(TAG, "Metadata being updated");
    
    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    // With no current Play, an empty metadata object is still sent, which clears any earlier title
    // and art.
    if(currentPlay == null){
      Log.d(TAG, "(metadata will be empty)");
    }else{
      NotificationText notificationText = new NotificationText(
        currentPlay.getAudioFile().getTrack().getTitle(),
        currentPlay.getAudioFile().getArtist().getName(),
        currentPlay.getAudioFile().getRelease().getTitle());

      NotificationTextManipulator manipulator = playInfo.getNotificationTextManipulator();
      NotificationText manipulatedText;

      // The manipulator may rewrite the track, artist and release text; a null result keeps the
      // original text.
      if(manipulator != null && (manipulatedText = manipulator.manipulateNotificationText(notificationText)) != null){
        notificationText = manipulatedText;
      }

      metadataBuilder
        .a(MediaMetadataCompat.METADATA_KEY_TITLE, notificationText.getTrack())
        .a(MediaMetadataCompat.METADATA_KEY_ARTIST, notificationText.getArtist())
        .a(MediaMetadataCompat.METADATA_KEY_ALBUM, notificationText.getRelease());

      if(artwork != null){
        // The same bitmap is stored under both art keys.
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
      }
      // TODO: Maybe include icons for thumbs up/down and initiate the appropriate action?
      Play.LikeState likeState = currentPlay.getLikeState();
      // A rating is attached only for LIKED or DISLIKED; any other like state leaves the rating
      // key unset.
      if(likeState == Play.LikeState.LIKED){
        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.b(true));
      }else if(likeState == Play.LikeState.DISLIKED){
        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.b(false));
      }
    }


    MediaMetadataCompat metadata = metadataBuilder.build();
    mediaSession.setMetadata(metadata);
  }

  /**
   * Attached only while media keys are enabled; each control becomes a PlayerAction on the bus
   * rather than acting on the player directly.
   */
  private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
    @Override
    public void onPlay() {
      bus.post(new PlayerAction(PlayerAction.ActionType.PLAY));
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
      // Leaves media-button handling to the base class.
      return super.onMediaButtonEvent(mediaButtonEvent);
    }

    @Override
    public void onPause() {
      bus.post(new PlayerAction(PlayerAction.ActionType.PAUSE));
    }

    @Override
    public void onSkipToNext() {
      bus.post(new PlayerAction(PlayerAction.ActionType.SKIP));
    }

    @Override
    public void onStop() {
      // Stop pauses the player, then releases the session and cancels the notification.
      bus.post(new PlayerAction(PlayerAction.ActionType.PAUSE));
      releaseMediaSession();
    }

    @Override
    public void onSetRating(RatingCompat rating) {
      // Only thumb-style ratings are handled; every other rating style is ignored.
      if(rating.getRatingStyle() == RatingCompat.RATING_THUMB_UP_DOWN){

        // With no current Play the state counts as NONE, so either thumb posts LIKE or DISLIKE.
        Play.LikeState likeState = currentPlay != null ? currentPlay.getLikeState() : Play.LikeState.NONE;

        if(rating.d()){
          // If Like was hit, but this is already liked, then unlike... else, like
          if(likeState == Play.LikeState.LIKED){
            bus.post(new PlayerAction(PlayerAction.ActionType.UNLIKE));
          }else{
            bus.post(new PlayerAction(PlayerAction.ActionType.LIKE));
          }
        }else{
          // If Dislike was hit, but this is already disliked, then undislike (aka undo)... else, dislike
          if(likeState == Play.LikeState.DISLIKED){
            // Undoing a dislike posts UNLIKE as well; DISLIKED becomes unrated, not liked.
            bus.post(new PlayerAction(PlayerAction.ActionType.UNLIKE));
          }else{
            bus.post(new PlayerAction(PlayerAction.ActionType.DISLIKE));
          }
        }
      }
    }
  };


//////////////// MEDIA KEY HANDLER //////////////
  public static class RemoteReceiver extends BroadcastReceiver{
    private Bus bus;
    private PlayInfo playInfo;

    /**
     * Uses the bus and PlayInfo passed in here to read the player's state and post actions.
     */
    public RemoteReceiver(Bus bus, PlayInfo playInfo){
      this.bus = bus;
      this.playInfo = playInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent){
      if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down events are handled, so one press yields one action.
        if(event != null && event.getAction() == KeyEvent.ACTION_DOWN){
          // The player's current state decides whether a key should post anything.
          PlayerState state = playInfo.getState();
          
          Log.d(MediaSessionAdapter.TAG, "received media action button");
          // Each key posts only when it would change state: PAUSE only while PLAYING, PLAY only
          // while PAUSED, and PLAY_PAUSE toggles between them. Every other key code and state is
          // ignored.
          switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
              if(state == PlayerState.PLAYING){
                bus.post(new PlayerAction(PlayerAction.ActionType.PAUSE));
              }
              break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
              if(state == PlayerState.PAUSED){
                bus.post(new PlayerAction(PlayerAction.ActionType.PLAY));
              }
              break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
              if(state == PlayerState.PAUSED){
                bus.post(new PlayerAction(PlayerAction.ActionType.PLAY));
              }else if(state == PlayerState.PLAYING){
                bus.post(new PlayerAction(PlayerAction.ActionType.PAUSE));
              }
              break;
          }
        }
      }else{
        Log.d(MediaSessionAdapter.TAG, "received unknown action: " + intent.getAction());
      }
    }
  }

  /**
   * Without a session this only logs; the notification is cancelled only when a session existed.
   */
  private void releaseMediaSession(){
    Log.d(TAG, "releasing media session");
    if(mediaSession != null){
      // Releasing frees the session; the field is nulled so the next PLAYING state creates a fresh
      // session.
      mediaSession.release();
      mediaSession = null;
      if(notificationManager != null){
        notificationManager.cancelNotification();
        notificationManager = null;
      }
    }
  }
}
