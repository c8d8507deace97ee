import javax.microedition.lcdui.Graphics;

/**
 * A screen run by Game: onEnter on every change of screen or state, then update and render once a
 * frame.
 */
public interface Callback {
	public void onEnter();

	public void update();

	public void render(Graphics g);
}
