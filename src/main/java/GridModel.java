/**
 * Holds nine cells and three counters.
 */
public final class GridModel {

	public Cell[] cells;

	public int level;

	public int lives;

	public int score;

	/**
	 * The counters are zeroed before the nine cells are created.
	 */
	public GridModel() {
		resetState();
		cells = new Cell[9];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Cell();
		}
	}

	/**
	 * Leaves cells null, so indexing it afterwards throws a NullPointerException; the three
	 * counters keep their values.
	 */
	public final void release() {
		clearCells();
	}

	private void clearCells() {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = null;
		}
		cells = null;
	}

	public final void resetState() {
		level = 0;
		lives = 0;
		score = 0;
	}

}
