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
    public final void onTrackMetadata(StreamStatus metadata) {
        audio.showTrackInfo(audioItem, metadata);
    }

    /**
     * Any other failure code is ignored and leaves the activity unchanged.
     */
    @Override
    public final void onError(String responseBody, int responseCode) {
        // Only status codes -1 and -3 keep the returned text.
        switch (responseCode) {
            case -1:
            case -3:
                audio.lastBadHtml = responseBody;
                break;
        }
    }
}
