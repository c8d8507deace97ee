// One run of the game for ScreensTest, in a JVM of its own with its records in files: "new" starts
// a new game from the cover, "continue" continues and prints the health it was given.
public class RecordRun extends Play {
    public static void main(String[] args) throws Exception {
        cover();
        if (args[0].equals("new")) {
            choose(3);
            until(() -> Game.screen == 1 && Game.state != 0);
        } else {
            choose(4);
            until(() -> Game.screen == 1 && Game.state == 1);
            System.out.println("health " + field(canvas, "bloodLevel"));
        }
        System.exit(0);
    }
}
