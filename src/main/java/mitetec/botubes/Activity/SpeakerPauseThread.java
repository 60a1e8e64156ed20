/*
 * Thread that finds the SoundTouch controller for the selected speaker, Utils.curUUID, in
 * Utils.allControllers and calls pause on it. This keeps that call off the thread that starts it.
 */
package mitetec.botubes.Activity;

import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

/**
 * Pauses the selected SoundTouch speaker off the UI thread. Does nothing if no speaker is selected
 * or it has no controller.
 */
class SpeakerPauseThread extends Thread {
    final CastSessionListener owner;

    SpeakerPauseThread(CastSessionListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (Utils.curUUID != null) {
            SoundTouchController soundTouchController;

            // A UUID with no entry gives null, which the next check skips.
            soundTouchController = Utils.allControllers.get(Utils.curUUID);
            if (soundTouchController != null)
                soundTouchController.pause();
        }//if (Utils.curUUID != null)
    }
}
