/*
 * Routes the outcome of one OnlineMetadataTask lookup back to its Audio589172 activity. A
 * successful status is forwarded together with the audio item captured at construction. The two
 * page-related failure codes store the failing URI in the activity's lastBadUri field.
 */
package com.mivorio.dev845013.app1028284;

/**
 * Receives the result of an online metadata lookup for one audio item.
 */
final class Audio589172_MetadataListener implements OnlineMetadataTask.TrackListener {

    private final AudioItem audioItem;
    private final Audio589172 audio;

    Audio589172_MetadataListener(Audio589172 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackMetadata(StreamStatus status) {
        // The status alone does not name its item, so the item kept from the constructor is passed
        // along with it.
        audio.showTrackInfo(audioItem, status);
    }

    /**
     * Any other failure code is ignored and leaves the activity unchanged.
     */
    @Override
    public final void onError(String uri, int code) {
        // Only codes -1 and -3 record the URI.
        switch (code) {
            case OnlineMetadataTask.ERROR_NO_STATUS_PAGE:
            case OnlineMetadataTask.ERROR_BAD_PAGE:
                audio.lastBadUri = uri;
                break;
        }
    }
}
