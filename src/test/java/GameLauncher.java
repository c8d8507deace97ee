// Opens the game in MicroEmulator's Swing window, begun behind the splash protection (see Emulator).
public class GameLauncher {
    public static void main(String[] args) throws Exception {
        Emulator.start(true);
    }
}
