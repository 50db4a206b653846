/*
 * Entry MIDlet whose constructor creates a HandlerUI with itself as callback; startPoint puts a
 * DeviceInfo screen on the display, exitApp ends the MIDlet, and the lifecycle callbacks do
 * nothing.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUI;
import unnamed.HandlerUIIFace;
import unnamed.DeviceInfo;

public class Main extends MIDlet implements HandlerUIIFace {

	private Display display;
	/**
	 * Object that Handles the UI
	 */
	HandlerUI handlerUI;

	public void startPoint() {
		DeviceInfo deviceInfo = new DeviceInfo(this);
		// display is assigned only here, so it stays null until startPoint runs.
		display = Display.getDisplay(this);

		display.setCurrent(deviceInfo);

	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void exitApp() {
		notifyDestroyed();
	}

	
	public Main() {
		if (handlerUI == null) {
			handlerUI = new HandlerUI(this);
		}	
	}

}
