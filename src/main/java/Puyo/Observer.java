package Puyo;

/**
 * Told of a finished game's score. PuyoWindow reports to the one registered with it.
 */
public interface Observer
{
    /**
     * Returns true when the score went into the high-score table.
     */
    public boolean notifyScore(int score, byte level);
}
