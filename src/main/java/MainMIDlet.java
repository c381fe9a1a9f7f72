/*
 * Serves as the entry point: the constructor stores itself and a GameCanvas in static fields for
 * shared access, startApp shows that canvas, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet{

	public static GameCanvas gameScreen;
	public static Display display;
	public static MIDlet midlet;
	
	public MainMIDlet() {
		
		midlet = this;

		gameScreen = new GameCanvas( this );
	}
	
	public void startApp() {

		display = Display.getDisplay(this);
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
		
	}
    
	public void destroyApp(boolean unconditional) {
		
	}

	public void quit(){

		destroyApp(true);
		// The platform does not call destroyApp after notifyDestroyed, so it is called by hand
		// first.
		this.notifyDestroyed();
    }
}
