/*
 * Closes dialog 3 on the Audio368663 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.widget.Toast;

final class AudioSecondErrorToastRunnable implements Runnable
{
	final Audio368663 audio;

	AudioSecondErrorToastRunnable(Audio368663 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
