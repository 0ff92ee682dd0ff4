/*
 * Draws the picture of a knowledge base: the first character of its name on a colour chosen from
 * the name, stored as a PNG through the attachment file service under the folder of the given form
 * number. Returns the stored path, or nothing for a blank name or a failed upload.
 */
package kd.ai.km.management.model;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.codec.digest.DigestUtils;

public class ImageParam {
    private static final int SIZE = 96;
    private static final Color[] COLORS = {new Color(0x3F7CF5), new Color(0x2BB673), new Color(0xF5A623),
            new Color(0x9B59B6), new Color(0xE8505B), new Color(0x17A2B8)};

    public static Optional<String> createImages(String name, String folderFormNumber) {
        if (StringUtils.isBlank(name)) {
            return Optional.empty();
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(COLORS[Math.floorMod(name.hashCode(), COLORS.length)]);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SIZE / 2));
        String text = name.trim().substring(0, 1);
        g.drawString(text, (SIZE - g.getFontMetrics().stringWidth(text)) / 2, SIZE / 2 + g.getFontMetrics().getAscent() / 3);
        g.dispose();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            byte[] png = out.toByteArray();
            String path = "/" + RequestContext.get().getTenantId() + "/" + folderFormNumber + "/" + DigestUtils.md5Hex(name) + ".png";
            String stored = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name + ".png", path, new ByteArrayInputStream(png)));
            return StringUtils.isBlank(stored) ? Optional.empty() : Optional.of(stored);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
