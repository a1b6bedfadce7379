package com.mivorio.dev781143.app1017844;

/**
 * Track info callback for one item. Statuses -3 and -1 store the returned content in lastBadHtml.
 */
final class Audio577143$16 implements TrackInfo.Listener {
	final Audio577143 this$0;

	final AudioItem item;

	Audio577143$16(Audio577143 audio577143, AudioItem audioitem) {
		this$0 = audio577143;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio577143.showTrackInfo(this$0, item, trackInfo);
	}

	@Override
	public final void onStatusChanged(String content, int status) {
		switch(status) {
			case -3: 
			case -1: 
				this$0.lastBadHtml = content;
				break;
		}
	}
}
