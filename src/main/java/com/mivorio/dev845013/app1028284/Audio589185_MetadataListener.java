/*
 * Relays the outcome of one online metadata lookup to Audio589185. A status goes to showTrackInfo
 * together with the captured item, and a bad-page or no-status-page error stores the URI in
 * lastBadUri.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589185_MetadataListener
        implements OnlineMetadataTask.TrackListener
{
    /**
     * Final fields: each listener is tied to one activity and one item.
     */
    final Audio589185 activity;
    final AudioItem item;

    Audio589185_MetadataListener(Audio589185 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(StreamStatus status)
    {
        // The result is passed on with the item captured at construction.
        activity.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        if (code == OnlineMetadataTask.ERROR_BAD_PAGE || code == OnlineMetadataTask.ERROR_NO_STATUS_PAGE)
        {
            // Only codes -3 and -1 keep the uri in lastBadUri; all other codes are
            // ignored.
            activity.lastBadUri = uri;
        }
    }
}
