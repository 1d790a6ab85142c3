/*
 * Turns system broadcasts into commands for the stream player service. These include media-button
 * releases, audio becoming noisy, Bluetooth ACL events, volume changes and connectivity changes.
 * Each handled case builds an explicit intent for the class from
 * StreamPlayerService.getStreamPlayerServiceClass(), sets a Utils action and sometimes an extra,
 * then calls startService. Unrecognised actions and keys are only logged. The receiver keeps no
 * state between broadcasts.
 */
package com.renravio.stream;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    private static final String TAG = "MediaButtonReceiver";

    @Override
    public void onReceive(final Context inContext, final Intent inIntent) {

        switch (inIntent.getAction()) {
            case Intent.ACTION_MEDIA_BUTTON:
                KeyEvent lKeyEvent = inIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the key release is acted on, so one press and release sends one command
                // rather than two.
                if ((lKeyEvent != null) && (lKeyEvent.getAction() == KeyEvent.ACTION_UP)) {
                    switch(lKeyEvent.getKeyCode()) {
                        default:
                            Log.w(TAG, String.format("MediaButtonIntent: unhandled! - [%s]", inIntent));
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.v(TAG, String.format("MediaButtonIntent: KEYCODE_MEDIA_PAUSE - pause: [%s]", inIntent));
                            sendIntent(inContext, Utils.ACTION_PAUSE);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.v(TAG, String.format("MediaButtonIntent: KEYCODE_MEDIA_PLAY - play: [%s]", inIntent));
                            sendIntent(inContext, Utils.ACTION_PLAY);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Log.v(TAG, String.format("MediaButtonIntent: ACTION_MEDIA_BUTTON - play/pause toggle [%s]", inIntent));
                            sendIntent(inContext, Utils.ACTION_PLAYPAUSE);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            Log.v(TAG, String.format("MediaButtonIntent: KEYCODE_MEDIA_STOP - stop: [%s]", inIntent));
                            sendIntent(inContext, Utils.ACTION_PAUSE);// stop is handled as a pause
                            break;
                    } // - switch(lKeyEvent.getKeyCode())
                }
                break;

            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                // Audio becoming noisy lowers the volume through ACTION_ATTENUATE rather than
                // pausing.
                sendIntent(inContext, Utils.ACTION_ATTENUATE);
                break;

            case BluetoothDevice.ACTION_ACL_CONNECTED:
                // A Bluetooth connection is only logged; playback is not resumed.
                Log.v(TAG, String.format("BlueToothIntent: ACL_CONNECTED: [%s]", inIntent));
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                Log.v(TAG, String.format("BlueToothIntent: [%s]", inIntent));
                // Both a completed disconnect and a requested disconnect pause playback.
                sendIntent(inContext, Utils.ACTION_PAUSE);
                break;


            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                Log.v(TAG, String.format("BlueToothIntent: [%s]", inIntent));
                sendIntent(inContext, Utils.ACTION_PAUSE);
                break;

            // This volume broadcast is matched by its literal action string. It is expected to
            // carry the new and previous volume under the two extra keys below.
            case "android.media.VOLUME_CHANGED_ACTION":
                String keyExtrasVol = "android.media.EXTRA_VOLUME_STREAM_VALUE";
                String keyExtrasPreviousVol = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";
                Bundle extras = inIntent.getExtras();
                // If either volume key is missing, every extra (or "No extras!") is logged. The
                // same text is sent to the service as ACTION_ANOMOLY under EXTRA_INFORMATION.
                if(extras == null || !extras.containsKey(keyExtrasVol) || !extras.containsKey(keyExtrasPreviousVol)) {
                    StringBuffer sb = new StringBuffer();
                    if (extras != null)
                        for (String key : extras.keySet())
                            sb.append("Key: [").append(key).append("] ").append("Value: [").append(extras.get(key)).append("] ").append('\n');
                    else
                        sb.append("No extras!");
                    String additionalInfomation = sb.toString();
                    Log.w(TAG, additionalInfomation);

                    Intent streamPlayerServiceIntent = new Intent(inContext, StreamPlayerService.getStreamPlayerServiceClass());
                    streamPlayerServiceIntent.setAction(Utils.ACTION_ANOMOLY);
                    streamPlayerServiceIntent.putExtra(Utils.EXTRA_INFORMATION, sb.toString());
                    inContext.startService(streamPlayerServiceIntent);
                }
                else{
                    int volume = extras.getInt(keyExtrasVol);
                    int prevVolume = extras.getInt(keyExtrasPreviousVol);
                    // The service is told only when the volume really moved. Previous 7 and new 7
                    // sends nothing. Previous 7 and new 8 sends ACTION_VOLUME_HARDWARE with
                    // EXTRA_VOLUME 8.
                    if(prevVolume != volume) {
                        Intent streamPlayerServiceIntent = new Intent(inContext, StreamPlayerService.getStreamPlayerServiceClass());
                        streamPlayerServiceIntent.setAction(Utils.ACTION_VOLUME_HARDWARE);
                        streamPlayerServiceIntent.putExtra(Utils.EXTRA_VOLUME, volume);
                        inContext.startService(streamPlayerServiceIntent);
                    }
                }

                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                NetworkInfo networkInfo = inIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.i(TAG, String.format("Connectivity update detected: %s", networkInfo));
                Intent networkChangeIntent = new Intent(inContext, StreamPlayerService.getStreamPlayerServiceClass());
                // The network state is forwarded as its enum name, for example "CONNECTED" or
                // "DISCONNECTED", and the service decides what to change.
                networkChangeIntent.putExtra(Utils.EXTRA_STATE, networkInfo.getState().name());
                networkChangeIntent.setAction(Utils.ACTION_CHANGE_STREAM);
                inContext.startService(networkChangeIntent);
                break;

            default:
                Log.v(TAG, String.format("unhandled intent: [%s]", inIntent));
                break;
        }
    }

    /**
     * Shared path for the commands that need no extras; the intent carries only the action.
     */
    private void sendIntent(final Context inContext, String intentActionType) {
        Intent lIntent = new Intent(inContext, StreamPlayerService.getStreamPlayerServiceClass());
        lIntent.setAction(intentActionType);

        inContext.startService(lIntent);
    }
}
