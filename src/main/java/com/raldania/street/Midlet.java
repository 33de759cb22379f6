/*
 * Application lifecycle entry point that builds the match canvas lazily and reports destruction to
 * the platform.
 */
package com.raldania.street;

import javax.microedition.midlet.MIDlet;

import unnamed.MatchCanvas;

public class Midlet extends MIDlet
{
    private MatchCanvas game;

    public void startApp()
    {
        // Resuming after a pause keeps the existing canvas.
        if(game == null)
            game = new MatchCanvas(this);
    }

    public void pauseApp()
    {

    }

    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }
}
