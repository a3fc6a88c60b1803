/*
 * A background thread whose run loads the selected role sprites into the shared sprite and image
 * tables.
 */
package game;

/**
 * Loads the missing role sprites (MainMenu.selectedSlots) from the game's sprite pack in the
 * background while the role choice shows its loading text.
 */
public final class LoadThread extends Thread {
    public void run() {
        MainMenu.loadResources("/bin/sprites.bin", MainMenu.selectedSlots, CGame.sprites, CGame.itemData);
    }
}
