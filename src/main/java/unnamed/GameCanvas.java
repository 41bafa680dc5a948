package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <p>
 * Game canvas; draws the game field and HUD
 * and handles user input.
 * </p>
 *
 */
public final class GameCanvas extends Canvas
{
	/**
	 * <p>
	 * GameField dimensions
	 * </p>
	 */
	private int rows = 12, cols = 16;

	/**
	 * <p>
	 * Cell dimensions
	 * </p>
	 */
	private int cellWidth = 8, cellHeight = 8;

	/**
	 * <p>
	 * Sprite assets associated with cell states
	 * </p>
	 */
	private Image tiles[];

	/**
	 * <p>
	 * Name of assets to load to a sprite from string
	 * </p>
	 */
	private static final String spriteNames[] = { "sn00", "sn01", "sn02", "sn03" };

	/**
	 * <p>
	 * Fonts
	 * </p>
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * <p>
	 * Diplay offsets; control "camera"; display coordinates where the game field is draw
	 * </p>
	 */
	private int boardWidth, boardHeight, boardX, boardY, cursorCol, cursorRow;

	/**
	 * <p>
	 * Diplay offsets; control score placement
	 * </p>
	 */
	private int scoreX, scoreY;
		
	/**
	 * <p>
	 * Double buffer
	 * </p>
	 */
	private Image buffer;
	private Graphics bufferGraphics;

	/**
	 * <p>
	 * Game variables
	 * </p>
	 */
	private boolean gameOver;
	private int score, bonus, remainingCells;
	private long startTime, endTime;
	
	/**
	 * <p>
	 * The grid stores an int for every cell
	 * The values of said int represent the state of the cell
	 * </p>
	 */
	private int grid[][];
	
	/**
	 * <p>
	 * Constructor
	 * <li>Set up grid; indexed as such: col, row
	 * </li><li>Set parameters for game field location
	 * </li><li>Set up drawing cutoffs for HUD
	 * </li><li>Create sprites
	 * </li><li>Create own buffer if the platform does not double buffer
	 * </li><li>Begin the next step (now accepting input, repaint) 
	 * </li>
	 * </p>
	 * @throws IOException 
	 */
	public GameCanvas() throws IOException
	{
		/* Set up grid: cols, rows */
		grid = new int[cols][rows];
		
		/* Set parameters for game field location */
		boardWidth = cols * cellWidth;
		boardHeight = rows * cellHeight;
		// Centers the board; on a 176-pixel-wide screen boardX is 88 - 64 = 24.
		boardX = getWidth() / 2 - boardWidth / 2;
		boardY = (getHeight() / 2) - (boardHeight / 2);

		/* Set (minimal) parameters for HUD text */
		scoreY = boardHeight + boardY + 2;
		scoreX = boardX;
		
		/* Create sprites */
		tiles = new Image[spriteNames.length];
		for (int i = 0; i < spriteNames.length; i++) {
			tiles[i] = Image.createImage("/com/cylero/sameness/res/" + spriteNames[i] + ".png");
		}

		/* Create own buffer if the platform does not double buffer */
		if (!isDoubleBuffered()) {
			// The buffer only covers the board; cells are drawn into it from 0,0 and paint copies
			// it to boardX, boardY.
			buffer = Image.createImage(boardWidth, boardHeight);
			bufferGraphics = buffer.getGraphics();
		}		
		
		/* Begin the next step (now accepting input, repaint) */
		reset();
		repaint();
	}

	/**
	 * <p>
	 * This method gets invoked by the canvas at each screen redraw.
	 * We draw the HUD when needed, the game field, the cursor
	 * and, if the game is over, the result texts.
	 * </p>
	 *
	 * @param g is the specific Graphics instance (managed by
	 *          rendering versus your application) that needs to be
	 *          rendered.
	 */
	public final void paint(final Graphics g) {
		int width = getWidth();
		int height = getHeight();
		int clipY = g.getClipY(), clipX = g.getClipX();
		int drawX, drawY;
		Graphics gx;

		/* Repaint the surroundings when the clip reaches outside the game field */
		if (clipY < boardY || clipY + g.getClipHeight() > boardY + boardHeight
		|| clipX < boardX || clipX + g.getClipWidth() > boardX + boardWidth) {
			// The clip reaches past the game field, so the four strips around it and the HUD are
			// redrawn; a clip inside the field only redraws the cells.
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, boardY);
			g.fillRect(0, boardY + boardHeight, width, height - (boardY + boardHeight));
			g.fillRect(0, boardY, boardX, boardHeight);			
			g.fillRect(boardX + boardWidth, boardY, width - (boardX + boardWidth), boardHeight);

			// We can redraw text whenever we redraw the game field
			drawHud(g);
		}

		/* Use buffer if available */
		if (bufferGraphics == null) {
			gx = g;
			drawX = boardX;
			drawY = boardY;
		}
		else {
			gx = bufferGraphics;
			drawX = 0;
			drawY = 0;
		}

		/* Draw the actual grid, including 'holes', which is why we do it so much */
		int originX = drawX;
		for (int x = 0; x < cols; x++) {
			int originY = drawY;
			// Row 0 is drawn at the bottom of the board, so the grid's y index grows upward on
			// screen.
			for (int y = rows - 1; y >= 0; y--) {
				int cell = grid[x][y];
				// The cell value indexes tiles directly, so grid values must stay within 0 to 3;
				// empty cells draw tiles[0].
				gx.drawImage(tiles[cell], originX, originY, Graphics.TOP | Graphics.LEFT);
				originY += cellHeight;
			}
			originX += cellWidth;
		}

		/* Draw the cursor; crude; for now */
		gx.setColor(0xff00ff);
		// The cursor row is flipped the same way; cursorRow 0 lands (12 - 0 - 1) * 8 = 88 pixels
		// down, on the bottom row.
		gx.drawRect(cursorCol * cellWidth + drawX, (rows - cursorRow - 1) * cellHeight + drawY, cellWidth, cellHeight);


		/* Draw one-off the buffer if we had one */
		if (bufferGraphics != null) {
			g.drawImage(buffer, boardX, boardY, Graphics.TOP | Graphics.LEFT);
		}

		/* Also draw certain things that aren't crucial to double-buffer */
		/* Game Over text */
		if (gameOver) {
			drawOutlinedText(g, "Game Over", getWidth() / 2, getHeight() / 4, Graphics.BASELINE | Graphics.HCENTER, 0xffffff);

			// Time
			drawOutlinedText(g, "Time: " + ((endTime - startTime) / 1000) + " seconds", getWidth() / 2, 2 * getHeight() / 4, Graphics.BASELINE | Graphics.HCENTER, 0xffffff);

			if (bonus > 0) {
				drawOutlinedText(g, "All-Completed Bonus: " + bonus, getWidth() / 2, 3 * getHeight() / 4, Graphics.BASELINE | Graphics.HCENTER, 0xffffff);
			}
		}		
	}

	/**
	 * <p>
	 * This method gets invoked by the canvas whenever a key has
	 * been pressed. The four cursor keys move the cursor; fire
	 * clicks the cell under the cursor, or starts a new game
	 * once the game is over.
	 * </p>
	 *
	 * @param keyCode is the id for the key pressed.
	 */
	public final void keyPressed(final int keyCode) {
		final int action = getGameAction(keyCode);
		switch (action) {
			case GameCanvas.UP:
				if (cursorRow < rows - 1) cursorRow++;
				break;
			case GameCanvas.DOWN:
				if (cursorRow > 0) cursorRow--;
				break;
			case GameCanvas.LEFT:
				if (cursorCol > 0) cursorCol--;
				break;
			case GameCanvas.RIGHT:
				if (cursorCol < cols - 1) cursorCol++;
				break;
			case Canvas.FIRE:
				// Once the game is over, fire starts a new game instead of clicking a cell.
				if (gameOver) reset();
				else clickCell(cursorCol, cursorRow);
				break;
		}
		repaint();
	}

	/**
	 * <p>
	 * This method gets invoked by the canvas whenever a key has
	 * been continuously pressed. The four cursor keys move the cursor.
	 * </p>
	 *
	 * @param keyCode is the id for the key pressed.
	 */
	public final void keyRepeated(final int keyCode) {
		final int action = getGameAction(keyCode);
		switch (action) {
			case GameCanvas.UP:
				if (cursorRow < rows - 1) cursorRow++;
				break;
			case GameCanvas.DOWN:
				if (cursorRow > 0) cursorRow--;
				break;
			case GameCanvas.LEFT:
				if (cursorCol > 0) cursorCol--;
				break;
			case GameCanvas.RIGHT:
				if (cursorCol < cols - 1) cursorCol++;
				break;
		}
		repaint();
	}
	
	/**
	 * <p>
	 * Draws HUD information
	 * </p>
	 * 
	 * @param g graphics to draw on
	 */
	private void drawHud(Graphics g) {
		g.setColor(0xffffff);

		/* Title */
		int titleY = boardY - smallFont.getHeight();
		g.fillRect(boardX, titleY, boardWidth, smallFont.getHeight());

		/* Scores */
		g.fillRect(scoreX, scoreY, boardWidth, smallFont.getHeight());
		g.setColor(0x000000);
		g.setFont(smallFont);
		// Title
		g.drawString("Sameness | sameness.example", boardX, titleY, Graphics.TOP | Graphics.LEFT);
		// Score
		String scoreText = "Score: " + padLeft("" + score, '0', 5);
		g.drawString(scoreText, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
		// The high score is read from the record store on every HUD redraw.
		String hiText = "Hi: " + padLeft("" + loadHighScore(), '0', 5);
		// Right-aligns the high score for five digits by measuring "Hi: 00000".
		g.drawString(hiText, scoreX + boardWidth - smallFont.stringWidth("Hi: 00000"), scoreY, Graphics.TOP | Graphics.LEFT);		
	}
	
	/**
	 * <p>
	 * Given a string, prepends string with a character until it reaches a desired length
	 * </p>
	 * 
	 * @param input
	 * @param fill
	 * @param totalWidth
	 * @return the padded string
	 */
	private static String padLeft(String input, char fill, int totalWidth) {
		String s = input;
		// Only pads; e.g. "42" filled with '0' to width 5 gives "00042", and longer input comes
		// back unchanged.
		while (s.length() < totalWidth) {
			s = "" + fill + s;
		}
		return s;
	}	

	/**
	 * <p>
	 * Reset board
	 * </p>
	 */
	private void reset() {
		score = bonus = 0;
		startTime = 0;
		gameOver = false;
		// Starts the cursor at column 6, row 8 on the 16 by 12 board.
		cursorCol = rows / 2;
		cursorRow = cols / 2;
		randomizeGrid();
	}

	/**
	 * <p>
	 * Fill grid randomly
	 * </p>
	 */
	private void randomizeGrid() {
		Random r = new Random();
		// Values are 1 to 3, because 0 is reserved for empty cells.
		for (int x = 0; x < cols; x++) for (int y = 0; y < rows; y++) grid[x][y] = Math.abs(r.nextInt()) % 3 + 1;
		
		/* Reset internals */
		remainingCells = rows * cols;
	}
	
	/**
	 * <p>
	 * Draw font at designated location with a black border
	 * </p>
	 *
	 * @param g graphics component.
	 * @param s is the string that will be displayed.
	 * @param x is the x-coordinate.
	 * @param y is the y-coordinate.
	 * @param anchor is the anchor value.
	 * @param color is the color of center text
	 */
	private static void drawOutlinedText(final Graphics g, final String s, final int x, final int y, final int anchor, final int color) {
		g.setColor(0x000000);
		g.setFont(largeFont);
		// Eight copies offset by one and two pixels diagonally form the black outline before the
		// colored text goes on top; the large font stays set on g afterwards.
		g.drawString(s, x + 1, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		
		g.drawString(s, x + 2, y + 2, anchor);
		g.drawString(s, x + 2, y - 2, anchor);
		g.drawString(s, x - 2, y + 2, anchor);
		g.drawString(s, x - 2, y - 2, anchor);
		
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * <p>
	 * Determine what cell we clicked and get to work
	 * </p>
	 *
	 * @param x
	 * @param y display logical
	 * @return always true
	 */
	private boolean clickCell(int x, int y) {
		/* Confirm there's anything to do at that location at all */
		if (hasGroupAt(x, y)) {
			/* Do main logic */
			int affected = removeGroup(x, y, grid[x][y]);
			collapseGrid();

			/* Update score */
			score += (affected - 2) * (affected - 2);

			/* Begin time, if needed */
			if (startTime == 0 && affected > 0) {
				// reset sets startTime to 0, so the clock starts on the first scoring click of
				// each game.
				startTime = System.currentTimeMillis();
			}
			
			/* Game over check */
			if (!hasAnyMove()) {
				endTime = System.currentTimeMillis();

				/* Cleared board */
				if (grid[0][0] == 0) {
					bonus += 1000;
					score += bonus;
				}
				
				/* Scores */
				gameOver = true;
				updateHighScore();
			}
		}
		
		return true;
	}
	
	/**
	 * <p>
	 * Is there a group at the given x / y combo?
	 * </p>
	 * 
	 * @param x
	 * @param y
	 * @return true if a group at location
	 */
	private boolean hasGroupAt(int x, int y) {
		/* Don't worry about this if there's no cell there */
		int cell;
		// Empty and off-board cells never form a group.
		if ((cell = cellAt(x, y)) == 255  || cell == 0) return false;
		
		/* Yes if one of the neighbors matches */
		if (    cellAt(x - 1, y) == cell
		     || cellAt(x + 1, y) == cell
		     || cellAt(x, y - 1) == cell
		     || cellAt(x, y + 1) == cell ) {
			return true;
		}
		
		return false;
	}

	/**
	 * <p>
	 * Will return the value of a cell by Display grid coordinate system.
	 * Returns 255 if attempt to access illegal cell
	 * </p>
	 * 
	 * @param x
	 * @param y
	 * @return integer at given location (object type)
	 */
	private int cellAt(int x, int y) {
		// 255 marks off-board positions; real cell values stay within 0 to 3, so it never matches
		// one.
		if (x < 0 || x >= cols || y < 0 || y >= rows) return 255;
		else return grid[x][y];
	}
	
	/**
	 * <p>
	 * Destroys a group of adjacent cells matching the given value
	 * </p>
	 * 
	 * @param x
	 * @param y
	 * @param match
	 * @return number of cells destroyed
	 */
	private int removeGroup(int x, int y, int match) {
		// Off-board cells read as 255 and removed cells as 0, neither of which equals a match of 1
		// to 3, so the recursion stops there; its depth can reach the full 192 cells.
		if (cellAt(x, y) == match) {
			/* Reset instance */
			grid[x][y] = 0;
			remainingCells--;
			
			/* Search in all directions */
			return 1 + removeGroup(x - 1, y, match)
					 + removeGroup(x + 1, y, match)
					 + removeGroup(x, y - 1, match)
					 + removeGroup(x, y + 1, match);			
		}
		
		return 0;
	}

	/**
	 * Collapse the entire grid; down and left
	 */
	private void collapseGrid() {
		/* Down */
		for (int x = 0; x < cols; x++) {
			/* Every 0 that drops below something is special */
			for (int y = 0; y < rows; y++) {
				if (grid[x][y] == 0) {
					/* Find the next non-empty cell above */
					int offY = y + 1;
					while (offY < rows) {
						if (grid[x][offY] != 0) {
							break;
						}
						offY++;
					}

					/* Found one */
					if (offY < rows) {
						/* Drop everything above */
						for (int aboveY = offY; aboveY < rows; aboveY++) {
							// Shifts the rest of the column down by the gap offY - y; e.g. y = 2
							// and offY = 5 moves row 5 to row 2 and empties row 5.
							grid[x][aboveY + y - offY] = grid[x][aboveY];
							grid[x][aboveY] = 0;
						}
					}
				}
			}
		}
		
		/* Left */
		for (int x = 0; x < cols; x++) {
			int y = 0;
			while (y < rows) {
				if (grid[x][y] != 0) {
					break;
				}
				y++;
			}
			
			// Only the next non-empty column moves into an empty one; the column it leaves empty
			// is filled when the loop reaches it.
			if (y == rows) {
				/* Find the next non-empty column */
				int offX = x + 1;
				while (offX < cols) {
					for (y = 0; y < rows; y++) {
						if (grid[offX][y] != 0) {
							break;
						}
					}
					if (y < rows) {
						break;
					}
					offX++;
				}
				
				/* Move it into the empty column */
				if (offX < cols) {
					for (y = 0; y < rows; y++) {
						grid[x][y] = grid[offX][y];
						grid[offX][y] = 0;
					}
				}
			}
		}		
	}
	
	/**
	 * <p>
	 * Check whether any move remains
	 * </p>
	 */
	private boolean hasAnyMove() {
		/* Check bottom row up to the first empty column */
		int x = 0;
		// Columns are packed left, so the first column with an empty bottom cell marks where every
		// column to its right is empty too, and maxCol bounds the scan of the higher rows.
		while (x < cols && grid[x][0] != 0) {
			if (hasGroupAt(x, 0)) {
				return true;
			}
			x++;
		}

		/* Check other rows */
		int maxCol = x;
		for (int y = 1; y < rows; y++) {
			for (x = 0; x < maxCol; x++) {
				if (hasGroupAt(x, y)) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * <p>
	 * RMS IO
	 * </p>
	 */
	private static void saveHighScore(long score) {
		try {
			RecordStore rs = RecordStore.openRecordStore("highScore", true);
			byte b[] = ("" + score).getBytes();
			if (rs.getNumRecords() == 0) {
				// In a new store the first added record gets id 1, which the setRecord below and
				// loadHighScore rely on.
				rs.addRecord(b, 0, b.length);
			}
			else {
				/* Since we only support 1 high score */
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			/* Can't do much */
			System.err.println("Could not save high score");
		}		
	}
	
	/**
	 * <p>
	 * Set high score if we beat it
	 * </p>
	 */
	private void updateHighScore() {
		long hi = loadHighScore();
		if (score > hi) saveHighScore(score);
	}
	
	/**
	 * <p>
	 * RMS IO
	 * </p>
	 * @return saved high score
	 */
	private static long loadHighScore() {
		try {
			// The store is not created here, so a missing store throws and the method falls back
			// to 0.
			RecordStore rs = RecordStore.openRecordStore("highScore", false);
			byte b[] = rs.getRecord(1);
			rs.closeRecordStore();
			return Long.parseLong(new String(b));
		} catch (RecordStoreException e) {
			System.out.println("RecordStore Not Found");
		}
		return 0;
	}	
}
