/*
 * Builds a PNG of a window's shell icon on Windows. It resolves the window's image path through
 * NativeApi, gets the large icon via ShellFolder, scales it to width×height with bilinear, quality
 * rendering hints, and encodes the result as PNG bytes. Any exception, including a cast failure
 * when the icon is not a BufferedImage, returns null.
 */
package com.zenlelin.toolkit.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import sun.awt.shell.ShellFolder;

public class WindowIconExtractor
{
    public static byte[] getWindowIcon(NativeApi.Window window, int width, int height)
    {
        ShellFolder sf = null;

        // Case-sensitive match on os.name; other systems get null without touching ShellFolder.
        if (!System.getProperty("os.name").contains("Windows"))
        {
            return null;
        }

        try
        {
            String resolvedPimage = NativeApi.getNativeApi().get_ResolvedPimage(window);
            sf = ShellFolder.getShellFolder(new File(resolvedPimage));
            ImageIcon icn = new ImageIcon(sf.getIcon(true));

            ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
            BufferedImage bi = (BufferedImage) icn.getImage();
            // The BufferedImage constructor rejects TYPE_CUSTOM, so such icons are redrawn into
            // ARGB.
            int baseImageType = bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType();
            BufferedImage rbi = new BufferedImage(width, height, baseImageType);
            Graphics2D g = rbi.createGraphics();
            // Src replaces destination pixels, alpha included, instead of blending over them.
            g.setComposite(AlphaComposite.Src);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(bi, 0, 0, width, height, null);
            g.dispose();

            ImageIO.write(rbi, "png", stream);
            stream.flush();
            byte[] pngData = stream.toByteArray();
            stream.close();

            return pngData;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return null;
    }
}
