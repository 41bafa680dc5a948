package com.cylero.sameness;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * 
 * Main class for "Sameness"
 * 
 * Entry point for MIDlet
 * Instantiates the main game canvas
 * 
 * Main rendering is done in GameCanvas
 * 
 *
 */
public class GameMidlet extends MIDlet implements CommandListener {

	private static Display display;
	private static Command exitCommand;

	public void startApp() {
		// The display is fetched before the canvas is built, so the alert in the failure path has
		// a screen to show on.
		display = Display.getDisplay(this);
		// On a resume after pauseApp the canvas is still current, and the game on it goes on.
		if (display.getCurrent() != null) return;
		Displayable disp;
		try {
			disp = new GameCanvas();
		} catch (IOException e) {
			alert("Error creating game canvas: " + e + ": " + e.getMessage());
			e.printStackTrace();
			// The platform does not call destroyApp after notifyDestroyed, so cleanup has to run
			// first.
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		exitCommand = new Command("Exit", Command.EXIT, 1); // Create Exit command and add it to the control set
		disp.addCommand(exitCommand);
		disp.setCommandListener(this); // Tell the app to listen for all our commands
		display.setCurrent(disp);				
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
	
	/*
	 * Display a full screen alert to the user and echo to the console
	 */	
	public void alert(String text) {
		if (display != null) {
			Alert alert = new Alert(text);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
		System.err.println(text);
	}

	/*
	 * Handle User events
	 * Destroy (and free up resources) then notify MIDP that we've killed the app.
	 */
	public void commandAction(Command c, Displayable d) {
		// The exit command is matched by identity; any other command is ignored.
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
	}
	
}
