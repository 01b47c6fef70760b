/**
 * The pause menu drawn over the frozen map or battle.
 */
public final class PauseMenu
{
    public static void open() {
    }
}
