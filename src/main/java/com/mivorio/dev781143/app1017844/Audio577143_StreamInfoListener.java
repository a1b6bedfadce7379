/*
 * Forwards loaded track info for one AudioItem to Audio577143.showTrackInfo. On status -1 or -3 it
 * stores the given content in the activity's lastBadHtml.
 */
package com.mivorio.dev781143.app1017844;

final class Audio577143_StreamInfoListener implements TrackInfo.Listener {
	final Audio577143 activity;

	final AudioItem item;

	Audio577143_StreamInfoListener(Audio577143 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio577143.showTrackInfo(activity, item, trackInfo);
	}

	@Override
	public final void onStatusChanged(String content, int status) {
		switch(status) {
			case -3: 
			case -1: 
				activity.lastBadHtml = content;
				break;
		}
	}
}
