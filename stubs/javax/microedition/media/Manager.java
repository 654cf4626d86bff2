/*
 * Stand-in for the phone's media player (this machine has no sound device). It plays nothing
 * and keeps its state. It is compiled with the tests only and never goes into the MIDlet jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager
{
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        return new SilentPlayer();
    }

    /**
     * A player that is its own volume control.
     */
    private static class SilentPlayer implements Player, VolumeControl
    {
        private boolean started;
        private int loopCount = 1;
        private int level = 100;

        public void realize()
        {
        }

        public void prefetch()
        {
        }

        public void start()
        {
            started = true;
        }

        public void stop()
        {
            started = false;
        }

        public void close()
        {
            started = false;
        }

        public void setLoopCount(int count)
        {
            loopCount = count;
        }

        public Control getControl(String controlType)
        {
            return "VolumeControl".equals(controlType) ? this : null;
        }

        /**
         * Holds the level within 0 to 100 and returns the level set.
         */
        public int setLevel(int newLevel)
        {
            level = Math.max(0, Math.min(100, newLevel));
            return level;
        }

        public int getLevel()
        {
            return level;
        }
    }
}
