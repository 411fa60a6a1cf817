/**
 * One of the nine cells of GridModel. It holds nothing yet.
 */
public final class Cell {
}
