/*
 * Holds a single permission-name constant scoped to this package.
 */
package game.puzzle.ballelite;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "game.puzzle.ballelite.permission.C2D_MESSAGE";
    }
}
