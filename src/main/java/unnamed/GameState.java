/*
 * Mutable holder for an enabled flag and a selected index.
 */
package unnamed;

public final class GameState {
   public boolean enabled = true;
   public int selectedIndex = -1;
}
