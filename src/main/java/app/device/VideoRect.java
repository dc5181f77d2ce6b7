package app.device;

/**
 * Holds the video size and its margins to each display edge.
 */
public final class VideoRect
{
    private int bottom;
    private int height;
    private int left;
    private int right;
    private int top;
    private int width;
    
    public VideoRect(final int width, final int height, final int top, final int left, final int right, final int bottom) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }
    
    /**
     * An aspect ratio of 0 is treated as roughly 16:9. Example: a 1920x1080 area with a 4:3 video
     * and a mode other than fit or zoom gives 1440x1080, with posX = x + 240. Zoom fills the area
     * and may overflow it, which makes right or bottom negative.
     */
    public static VideoRect layout(float aspectRatio, final int x, final int y, final int width, final int height, final String fitMode, final DisplayInfo di) {
        if (aspectRatio == 0.0f) {
            aspectRatio = 1.7777f;
        }
        final float screenRatio = (float) width / (float) height;
        int computedWidth;
        int computedHeight;
        if (fitMode.equals("fit")) {
            computedWidth = width;
            computedHeight = height;
        }
        else if ((fitMode.equals("zoom") && screenRatio > aspectRatio) || (!fitMode.equals("zoom") && screenRatio < aspectRatio)) {
            computedWidth = width;
            computedHeight = (int)(width / aspectRatio);
        }
        else {
            computedWidth = (int)(height * aspectRatio);
            computedHeight = height;
        }
        // The horizontal offset adds x and the vertical offset adds y.
        final int posX = x + (int)((width - computedWidth) / 2);
        final int posY = y + (int)((height - computedHeight) / 2);
        final int right = di.width - posX - computedWidth;
        final int bottom = di.height - posY - computedHeight;
        return new VideoRect(computedWidth, computedHeight, posY, posX, right, bottom);
    }
    
    public int getBottom() {
        return this.bottom;
    }
    
    public int getHeight() {
        return this.height;
    }
    
    public int getLeft() {
        return this.left;
    }
    
    public int getRight() {
        return this.right;
    }
    
    public int getTop() {
        return this.top;
    }
    
    public int getWidth() {
        return this.width;
    }
}
