/**
 * One object record of a scene file: its name (a sprite set or "player"), position, direction (8
 * faces right, anything else is mirrored) and a parameter whose meaning depends on the name.
 */
public final class MapObject {
	public String name;
	public short x, y;
	public byte dir;
	public byte param;

	/**
	 * The byte after the name is part of the record but is not used by the game.
	 */
	public MapObject(String name, byte unused, short x, short y, byte dir, byte param) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.dir = dir;
		this.param = param;
	}
}
