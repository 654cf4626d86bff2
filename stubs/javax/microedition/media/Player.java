/*
 * Stand-in for the phone's media player (this machine has no sound device). It plays nothing
 * and keeps its state. It is compiled with the tests only and never goes into the MIDlet jar.
 */
package javax.microedition.media;

public interface Player extends Controllable
{
    public void realize() throws MediaException;

    public void prefetch() throws MediaException;

    public void start() throws MediaException;

    public void stop() throws MediaException;

    public void close();

    public void setLoopCount(int count);
}
