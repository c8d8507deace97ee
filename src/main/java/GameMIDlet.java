import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private Game game;
    public static int launchCount = 0;

    public void startApp() {
        // startApp runs again on every resume, so the canvas and its thread are created only on
        // the first call.
        if (launchCount == 0) {
            new GameCanvas(this).startSplash();
            launchCount++;
        } else {
            resumeGame();
        }
    }

    public void pauseApp() {
        Game.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    @Override
    public void run() {
        // When the main loop returns, the MIDlet destroys itself.
        game.mainLoop();
        destroyApp(true);
    }

    public void initGame() {
        Engine.midlet = this;
        game = new Game();
        new Thread(this).start();
    }

    public void startGame() {
        Display.getDisplay(this).setCurrent(game);
    }

    public void resumeGame() {
    }

    public void restartGame() {
        initGame();
    }

    public void resumeFromPause() {
        resumeGame();
    }
}
