/*
 * Runs the game loop on its own thread and routes input to GameMidlet. Each pass updates under the
 * canvas lock, repaints synchronously, then waits out the rest of an 83 ms frame. stop, pause and
 * resume change the shared thread reference and pause flag and then notify, so a sleeping loop
 * wakes and rechecks them. Key presses set bits in the shared keyState mask that the game code
 * reads, and key releases clear them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int keyState;
    /**
     * The loop runs only while this reference still points at its own thread, so clearing it ends
     * the loop at the next check.
     */
    private static volatile Thread gameThread;
    private static volatile boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stop() {
        gameThread = null;
        notify();
    }

    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized void resume() {
        paused = false;
        notify();
    }

    public final synchronized void paint(Graphics g) {
        g.setClip(0, 0, 132, 176);
        GameMidlet.paintScreen(g);
    }

    public final void run() {
        Thread cur = Thread.currentThread();
        while (cur == gameThread) {
            // Both conditions are rechecked inside the lock before waiting, so a resume or stop
            // that notifies between the outer check and the wait is not lost.
            while (paused && cur == gameThread) {
                try {
                    synchronized (this) {
                        if (paused && cur == gameThread) wait();
                    }
                } catch (Exception e) {
                }
            }
            if (paused) {
                continue;
            }
            long startTime = System.currentTimeMillis();
            // Runs under the same lock as paint and keyPressed, so a game update never overlaps
            // painting or key handling.
            synchronized (this) {
                GameMidlet.updateScreen();
            }
            // Leaving here when stop ran during the update skips painting one more frame.
            if (cur != gameThread) {
                break;
            }
            repaint();
            serviceRepaints();
            // Each frame lasts at least 83 ms
            long elapsed = System.currentTimeMillis() - startTime;
            // For example, a frame that took 30 ms waits up to 53 ms more; the wait can end early
            // when stop or resume notifies.
            if (elapsed < 83) {
                try {
                    synchronized (this) {
                        wait(83 - elapsed);
                    }
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }
        }
    }

    public static final int getKeyMask(int code) {
        // Maps the standard game actions UP, DOWN, RIGHT, LEFT and FIRE, then the raw codes for
        // the star, pound, 1 and 3 keys, each to its own bit; unmapped keys give 0.
        int action = GameMidlet.screen.getGameAction(code);
        if (action == 1) return 1;
        if (action == 6) return 2;
        if (action == 5) return 8;
        if (action == 2) return 4;
        if (action == 8) return 16;
        if (code == 42) return 32;
        if (code == 35) return 64;
        if (code == 49) return 128;
        if (code == 51) return 256;
        return 0;
    }

    private static final int translateKey(int code) {
        return code;
    }

    public final synchronized void keyPressed(int code) {
        int key = translateKey(code);
        // Codes -1 and -4 go to the soft-key handler and set no keyState bit.
        if (key == -1) {
            GameMidlet.handleSoftKey(0);
        } else if (key == -4) {
            GameMidlet.handleSoftKey(1);
        } else {
            keyState |= getKeyMask(key);
            GameMidlet.handleKeyPress(key);
        }
    }

    public final void keyReleased(int code) {
        int key = translateKey(code);
        keyState &= ~getKeyMask(key);
    }

    public final void hideNotify() {
        // Hiding pauses the loop and stops music; showing again only resumes the loop.
        pause();
        GameMidlet.stopAllMusic();
    }

    public final void showNotify() {
        resume();
    }
}
