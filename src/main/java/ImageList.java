import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image list indexed in the order images were added.
 */
final public class ImageList {
    public Image[] images;

    public ImageList() {
        clear();
    }

    final public int getImageWidth(int index) {
        return images[index].getWidth();
    }

    final public int getImageHeight(int index) {
        return images[index].getHeight();
    }

    final public void clear() {
        images = new Image[0];
    }

    /**
     * Each add copies everything into an array one longer. Earlier indices never change.
     */
    final public void addImage(Image img) {
        int len = this.images.length;
        Image images[] = this.images;
        this.images = new Image[len + 1];
        System.arraycopy(images, 0, this.images, 0, len);
        this.images[len] = img;
    }

    /**
     * 画图
     *
     * @param g       Graphics
     * @param index   逻辑索引号(从0开始计数)
     * @param x       X坐标
     * @param y       Y坐标
     */
    final public void drawImage(Graphics g, int index, int x, int y) {
        g.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 画图
     *
     * @param g     Graphics
     * @param index 索引
     * @param dx     paint在屏幕显示的X坐标
     * @param dy     同上 Y坐标
     * @param sx     源图的X坐标
     * @param sy     同上 Y坐标
     * @param sw     同上 宽度
     * @param sh     同上 高度
     */
    final public void drawImageClipped(Graphics g, int index, int dx, int dy, int sx, int sy, int sw, int sh) {
        Engine.drawImage(g, images[index], dx, dy, sx, sy, sw, sh);
    }
}
