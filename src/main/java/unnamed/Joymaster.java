/*
 * Maps the MIDlet lifecycle onto BaseCanvas states: start sets 1 and builds the game only while
 * the state is 0, pause sets 2, and destroy sets 0.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Joymaster extends MIDlet {
    protected void startApp() {
        if (BaseCanvas.getState() == 0) {
            try {
                // Init errors are swallowed, so the state still becomes 1 afterwards.
                BaseCanvas.setGame(new MainGame());
            } catch (Exception e) {
                // ignore errors during init
            }
        }
        BaseCanvas.setState(1);
    }

    protected void pauseApp() {
        BaseCanvas.setState(2);
    }

    protected void destroyApp(boolean unconditional) {
        BaseCanvas.setState(0);
    }

    public Joymaster() {
        BaseCanvas.setMidlet(this);
    }
}
