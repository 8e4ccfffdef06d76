package com.mivorio.dev845013.app1028284;

final class Audio589183_MetadataListener implements OnlineMetadataTask.TrackListener
{
	final com.mivorio.dev845013.app1028284.Audio589183 this$0;
	final com.mivorio.dev845013.app1028284.AudioItem	 val$item;

	Audio589183_MetadataListener(com.mivorio.dev845013.app1028284.Audio589183 audio589183, com.mivorio.dev845013.app1028284.AudioItem audioitem)
	{
		this$0 = audio589183;
		val$item = audioitem;
	}

	@Override
	public final void onTrackMetadata(StreamStatus trackmetadata2)
	{
		this$0.showTrackInfo(val$item, trackmetadata2);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -1 and -3 store the html in lastBadHtml; -2 and every other code are ignored.
		switch (code)
		{
		case -2:
		default:
			return;
		case -3:
		case -1:
			break;
		}
		this$0.lastBadHtml = html;
	}
}
