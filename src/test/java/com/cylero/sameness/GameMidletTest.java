/*
 * Starts the game MIDlet in a headless MicroEmulator, takes the canvas it shows, and drives it by
 * calling its key handlers directly while reading and writing its private fields through
 * reflection. Every test shares that one canvas. lay puts a chosen board in place but leaves the
 * cursor where the previous test left it. Boards are written as digit rows, top row first, and
 * stored as grid[column][row] with row 0 at the bottom.
 */
package com.cylero.sameness;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;

/** Plays the game through the MIDlet as MicroEmulator starts it; Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {

	private static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// An in-memory record store keeps the high score for this run only, and the system class
		// loader lets the cast to GameCanvas below match the MIDlet's class.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", GameMidlet.class.getName()});
		// Polls every 50 ms, up to 100 times, until the display shows a screen; if none appears,
		// canvas stays null.
		for (int wait = 0; canvas == null && wait < 100; wait++) {
			Thread.sleep(50);
			canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
	}

	@Test
	public void job1StartShowsFullBoardWithExit() throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		assertTrue(((java.util.Vector) commands.invoke(canvas)).contains(exitCommand()));
		assertNewGame();
		// A pause and resume, as for an incoming call, keeps the game that is running.
		set("score", 16);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// callSerially runs the countdown on the event thread after events already queued, so any
		// screen change made by startApp lands before the checks.
		CountDownLatch shown = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(shown::countDown);
		shown.await(5, TimeUnit.SECONDS);
		assertSame(canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		assertEquals(16, get("score"));
	}

	@Test
	public void job2CursorMovesAndStopsAtEdges() throws Exception {
		set("cursorCol", 6);
		set("cursorRow", 8);
		// Row 0 is the bottom, so UP raises the row: (6,8) becomes (5,9).
		press(Canvas.UP);
		press(Canvas.LEFT);
		assertCursor(5, 9);
		canvas.keyRepeated(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
		assertCursor(6, 8);
		set("cursorCol", 0);
		set("cursorRow", 0);
		// At a corner, moves off the board are dropped rather than wrapping.
		press(Canvas.LEFT);
		press(Canvas.DOWN);
		assertCursor(0, 0);
		set("cursorCol", 15);
		set("cursorRow", 11);
		canvas.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
		press(Canvas.UP);
		assertCursor(15, 11);
	}

	@Test
	public void job3FireRemovesGroupAndScores() throws Exception {
		lay("1",
			"13",
			"1133",
			"1123");
		// Six linked 1s go, column 0 empties and the rest shift left. The expected 16 here, 4 for
		// four cells and 100 for twelve, fit (n-2) squared.
		fireAt(0, 0);
		assertBoard(" 33",
			"323");
		assertEquals(16, get("score"));
		// A lone 2 and an empty cell form no group, so neither fire changes anything.
		fireAt(1, 0);
		fireAt(5, 0);
		assertBoard(" 33",
			"323");
		assertEquals(16, get("score"));
	}

	@Test
	public void job4GameOverWithBonusForClearedBoard() throws Exception {
		// A 2 and a 3 side by side remain with no pair, so the game ends without a bonus.
		lay("2",
			"113");
		fireAt(0, 0);
		assertEquals(Boolean.TRUE, get("gameOver"));
		assertEquals(0, get("bonus"));
		lay("1",
			"1");
		// Clearing the board adds a 1000 bonus to the score.
		fireAt(0, 0);
		assertEquals(Boolean.TRUE, get("gameOver"));
		assertEquals(1000, get("bonus"));
		assertEquals(1000, get("score"));
	}

	@Test
	public void job5HighScoreKeptWhenBeaten() throws Exception {
		lay("1111",
			"2");
		set("score", 30000);
		fireAt(0, 1);
		assertEquals(30004L, storedHighScore());
		lay("11",
			"2");
		// lay reset the score to 0, which is below the stored best, so the record stays.
		fireAt(0, 1);
		assertEquals(Boolean.TRUE, get("gameOver"));
		assertEquals(30004L, storedHighScore());
	}

	@Test
	public void job6FireAfterGameOverStartsNewGame() throws Exception {
		lay("11");
		fireAt(0, 0);
		assertEquals(Boolean.TRUE, get("gameOver"));
		press(Canvas.FIRE);
		assertEquals(Boolean.FALSE, get("gameOver"));
		assertNewGame();
	}

	@Test
	public void job7ExitDestroysMidlet() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		((GameMidlet) midlet).commandAction(exitCommand(), canvas);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void rulesCollapseGapsAndEmptyColumns() throws Exception {
		// A gap in the middle of a column, then two empty columns side by side.
		lay("3",
			"2",
			"1",
			"1",
			"3",
			"2");
		fireAt(0, 2);
		assertBoard("3",
			"2",
			"3",
			"2");
		lay("3  23",
			"13312");
		// Columns 1 and 2 empty, so columns 3 and 4 move left by two.
		fireAt(1, 0);
		assertBoard("323",
			"112");
	}

	@Test
	public void rulesLastGroupInTopRowOfRightmostColumn() throws Exception {
		// Removing the full column 3 leaves only the 3s at the top of column 2 as a group.
		String[] board = new String[12];
		// Column 3 is twelve 1s; columns 0 to 2 alternate except the top two cells of column 2,
		// both 3.
		for (int i = 0; i < board.length; i++) board[i] = i % 2 == 0 ? "2121" : "1231";
		board[0] = "2131";
		lay(board);
		fireAt(3, 0);
		assertEquals(100, get("score"));
		assertEquals(Boolean.FALSE, get("gameOver"));
	}

	private static void lay(String... rows) throws Exception {
		set("grid", grid(rows));
		set("score", 0);
		set("bonus", 0);
		set("gameOver", false);
	}

	/** Rows top-down, the last one row 0; a space or a missing cell is empty. */
	private static int[][] grid(String... rows) {
		int[][] grid = new int[16][12];
		for (int i = 0; i < rows.length; i++) {
			for (int col = 0; col < rows[i].length(); col++) {
				// A space gives a negative difference, which Math.max turns into 0.
				grid[col][rows.length - 1 - i] = Math.max(0, rows[i].charAt(col) - '0');
			}
		}
		return grid;
	}

	private static void assertBoard(String... rows) throws Exception {
		assertEquals(Arrays.deepToString(grid(rows)), Arrays.deepToString((int[][]) get("grid")));
	}

	private static void assertNewGame() throws Exception {
		for (int[] column : (int[][]) get("grid")) {
			for (int cell : column) assertTrue(cell >= 1 && cell <= 3);
		}
		assertEquals(0, get("score"));
		assertCursor(6, 8);
	}

	private static void fireAt(int col, int row) throws Exception {
		set("cursorCol", col);
		set("cursorRow", row);
		press(Canvas.FIRE);
	}

	private static void press(int action) {
		// getKeyCode maps a game action to this device's key code; the handler runs on the test
		// thread.
		canvas.keyPressed(canvas.getKeyCode(action));
	}

	private static void assertCursor(int col, int row) throws Exception {
		assertEquals(col, get("cursorCol"));
		assertEquals(row, get("cursorRow"));
	}

	private static long storedHighScore() throws Exception {
		// Opens without creating, so a missing store throws; record 1 holds the score as decimal
		// text.
		return Long.parseLong(new String(RecordStore.openRecordStore("highScore", false).getRecord(1)));
	}

	private static Command exitCommand() throws Exception {
		Field field = GameMidlet.class.getDeclaredField("exitCommand");
		field.setAccessible(true);
		return (Command) field.get(null);
	}

	private static Object get(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		// Values come back boxed, so int fields match the int literals in the assertions.
		return field.get(canvas);
	}

	private static void set(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}
}
