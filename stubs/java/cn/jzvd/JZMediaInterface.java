// Stand-in for the video player's media interface (the player is a modified build no registry serves):
// the engine that plays the url of the Jzvd it is given.
package cn.jzvd;

public abstract class JZMediaInterface {
    /** Loads jzvd.url, showing its picture on jzvd.textureView. */
    public abstract void prepare(Jzvd jzvd);

    public abstract void start();

    public abstract void pause();

    public abstract boolean isPlaying();

    public abstract void release();
}
