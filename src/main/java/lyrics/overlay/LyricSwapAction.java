/*
 * Fade-in half of a lyric line swap, scheduled after the old text fades out. The sequence number
 * taken at scheduling time lets a later swap or a removal cancel it.
 */
package lyrics.overlay;

import android.widget.TextView;

/**
 * Runs when the old lines have faded out: puts the new lines in and fades them back in from below.
 * A newer swap or a removal changed animationSeq, and then nothing is done.
 */
public final class LyricSwapAction implements Runnable {

    public final long seq;
    public final String current;
    public final String next;
    public final TextView title;
    public final TextView artist;
    public final float offset;

    public LyricSwapAction(long seq, String current, String next, TextView title, TextView artist, float offset) {
        this.seq = seq;
        this.current = current;
        this.next = next;
        this.title = title;
        this.artist = artist;
        this.offset = offset;
    }

    @Override
    public final void run() {
        // A different sequence means a newer swap or a removal came first, so this stale swap does
        // nothing.
        if (seq != LyricsOverlay.animationSeq) {
            return;
        }
        // The shared text is updated before updateViews runs, so that call sees the new lines.
        LyricsOverlay.currentTitle = current;
        LyricsOverlay.nextTitle = next;
        title.setText(current);
        artist.setText(next);
        title.setTranslationY(offset);
        artist.setTranslationY(offset);
        // Alpha animates to 1, so the views are expected to be faded out when this runs.
        title.animate().alpha(1f).translationY(0f).setDuration(160L).start();
        artist.animate().alpha(1f).translationY(0f).setDuration(160L).start();
        LyricsOverlay.updateViews();
    }
}
