/*
 * On BOOT_COMPLETED, with "auto play on boot" on in Settings, starts PlaybackService with
 * ACTION_AUTO_PLAY_BOOT so it resumes the saved song.
 */
package com.dalranix.car.music.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.Prefs;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Prefs.isAutoPlayOnBoot(context)) {
            Intent service = new Intent(context, PlaybackService.class);
            service.setAction(PlaybackService.ACTION_AUTO_PLAY_BOOT);
            context.startService(service);
        }
    }
}
