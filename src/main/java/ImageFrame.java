import javax.microedition.lcdui.Image;

/**
 * An image placed on the screen by Game.addFrame that answers to touches. The area bits say what a
 * touch on it stands for; Game.isTouched tests them. A touch anywhere counts as resumeArea.
 */
public final class ImageFrame {
	public static final int leftSoftArea = 1;
	public static final int rightSoftArea = 2;
	public static final int confirmArea = 4;
	public static final int backArea = 8;
	public static final int resumeArea = 16;

	// the styles a frame is made with: what a touch on it stands for
	public static final int confirmStyle = leftSoftArea | confirmArea;
	public static final int backStyle = rightSoftArea | backArea;
	public static final int defaultStyle = leftSoftArea;

	public final int style;
	public final Image image;
	public int x, y;

	public ImageFrame(int style, Image image) {
		this.style = style;
		this.image = image;
	}
}
