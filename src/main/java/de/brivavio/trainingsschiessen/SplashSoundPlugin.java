/*
 * Plays a bundled raw sound three times when the web layer calls playTriple, posting each play
 * onto a Handler bound to the main looper. Each play creates its own MediaPlayer, which stays in
 * activePlayers until completion, an error or a failed start releases it. handleOnDestroy cancels
 * pending plays and releases every player still tracked.
 */
package de.brivavio.trainingsschiessen;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "SplashSound")
public class SplashSoundPlugin extends Plugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because players are added and removed from player callbacks; iterating still
     * needs the set's own lock, as taken in handleOnDestroy.
     */
    private final Set<MediaPlayer> activePlayers = Collections.synchronizedSet(new HashSet<MediaPlayer>());

    @PluginMethod
    public void playTriple(PluginCall call) {
        // Resolves right away, before any sound has played.
        scheduleTriplePlay();
        call.resolve();
    }

    private void scheduleTriplePlay() {
        // Three shots, 720 ms apart, starting after 72 ms.
        handler.removeCallbacksAndMessages(null);
        // Pending shots were cleared just before, so a repeated call restarts the sequence instead
        // of stacking six shots; shots land at 72, 792 and 1512 ms.
        handler.postDelayed(this::playOnce, 72);
        handler.postDelayed(this::playOnce, 72 + 720);
        handler.postDelayed(this::playOnce, 72 + 720 * 2);
    }

    private void playOnce() {
        // create returns null when the resource cannot be prepared, and that single shot is
        // skipped silently.
        MediaPlayer player = MediaPlayer.create(getContext(), R.raw.start_shot);
        if (player == null) {
            return;
        }

        activePlayers.add(player);
        player.setVolume(1f, 1f);
        player.setOnCompletionListener(this::releasePlayer);
        player.setOnErrorListener((failedPlayer, what, extra) -> {
            releasePlayer(failedPlayer);
            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards and release happens only once.
            return true;
        });

        try {
            player.start();
        } catch (RuntimeException error) {
            releasePlayer(player);
        }
    }

    private void releasePlayer(MediaPlayer player) {
        if (player == null) {
            return;
        }

        // Removed from the set before release, so destroy never sees an already released player.
        activePlayers.remove(player);

        try {
            player.release();
        } catch (RuntimeException ignored) {
            // Release failures are ignored.
        }
    }

    @Override
    protected void handleOnDestroy() {
        handler.removeCallbacksAndMessages(null);

        MediaPlayer[] players;
        synchronized (activePlayers) {
            // Copies and clears under the lock, then releases outside it; releasePlayer's later
            // remove on the cleared set does nothing.
            players = activePlayers.toArray(new MediaPlayer[0]);
            activePlayers.clear();
        }

        for (MediaPlayer player : players) {
            releasePlayer(player);
        }

        super.handleOnDestroy();
    }
}
