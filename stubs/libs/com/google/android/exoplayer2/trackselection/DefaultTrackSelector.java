// Stand-in for ExoPlayer 2.5 (not served here): keeps the selection parameters the app sets.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.util.Assertions;

/**
 * Only a preferred audio language is kept and no tracks are selected, unlike ExoPlayer's
 * DefaultTrackSelector.
 */
public class DefaultTrackSelector extends TrackSelector {

  /** Immutable selection parameters; the "with" methods return changed copies. */
  public static final class Parameters {

    public final String preferredAudioLanguage;

    public Parameters() {
      this(null);
    }

    private Parameters(String preferredAudioLanguage) {
      this.preferredAudioLanguage = preferredAudioLanguage;
    }

    public Parameters withPreferredAudioLanguage(String preferredAudioLanguage) {
      return new Parameters(preferredAudioLanguage);
    }
  }

  private final TrackSelection.Factory adaptiveTrackSelectionFactory;
  private volatile Parameters params = new Parameters();

  public DefaultTrackSelector() {
    this((TrackSelection.Factory) null);
  }

  public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
  }

  public void setParameters(Parameters params) {
    this.params = Assertions.checkNotNull(params);
  }

  public Parameters getParameters() {
    return params;
  }
}
