package Puyo;

import javax.microedition.lcdui.Image;

public class ScaleImage
{
    /**
     * Returns a new image of the given size, each pixel sampled from the nearest source pixel.
     * Transparency is kept.
     */
    public static Image scaleImage(Image source, int width, int height)
    {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] sourceRgb = new int[sourceWidth * sourceHeight];
        source.getRGB(sourceRgb, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                rgb[y * width + x] = sourceRgb[(y * sourceHeight / height) * sourceWidth + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }
}
