/*
 * Stand-in for the phone's media player (this machine has no sound device). It plays nothing
 * and keeps its state. It is compiled with the tests only and never goes into the MIDlet jar.
 */
package javax.microedition.media;

public interface Control
{
}
