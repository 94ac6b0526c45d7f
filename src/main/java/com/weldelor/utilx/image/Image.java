package com.weldelor.utilx.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

/**
 * Features:
 *  - image from a class path resource, or from a url loaded in the background
 *  - size and drawing
 */
public class Image {

	// Internal
	protected volatile BufferedImage image = null;

	/**
	 * Image constructor: loads a class path resource at once
	 * @param resource e.g. "com/example/picture.png"
	 * @throws FileNotFoundException if the resource is missing or no readable image
	 */
	public Image(String resource) throws FileNotFoundException {
		this.image = read(resource);
	}

	/**
	 * Image constructor: loads the url on a thread of its own and reports to the observer
	 * @param url
	 * @param observer (can be null)
	 */
	public Image(final URL url, final ImageObserver observer) {
		Thread t = new Thread("Image loader " + url) {
			public void run() {
				try {
					URLConnection con = url.openConnection();
					long length = con.getContentLengthLong();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					try(InputStream in = con.getInputStream()) {
						byte chunk[] = new byte[8192];
						int n, percentage = -1;
						while((n = in.read(chunk)) >= 0) {
							buf.write(chunk, 0, n);
							int p = length > 0 ? (int)Math.min(100, buf.size() * 100L / length) : -1;
							if(p > percentage && observer != null) observer.onImageProgress(Image.this, p);
							percentage = Math.max(p, percentage);
						}
					}
					BufferedImage img = ImageIO.read(new ByteArrayInputStream(buf.toByteArray()));
					if(img == null) throw new IOException("No readable image at " + url);
					image = img;
					if(observer != null) observer.onImageComplete(Image.this);
				} catch(Exception ex) {
					if(observer != null) observer.onImageFailed(Image.this, ex);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Image constructor sharing the pixels of another image
	 * @param image
	 */
	protected Image(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Reads a class path resource
	 * @param resource
	 * @return The image
	 */
	protected static BufferedImage read(String resource) throws FileNotFoundException {
		URL url = Image.class.getClassLoader().getResource(resource);
		if(url == null) throw new FileNotFoundException("No such resource: " + resource);
		try {
			BufferedImage img = ImageIO.read(url);
			if(img != null) return img;
		} catch(IOException ex) {}
		throw new FileNotFoundException("No readable image: " + resource);
	}

	/**
	 * Returns whether the pixels are there
	 * @return Whether or not the image has been loaded
	 */
	public boolean isLoaded() { return image != null; }

	/**
	 * @return The width, 0 while not loaded
	 */
	public int getWidth() { return image == null ? 0 : image.getWidth(); }

	/**
	 * @return The height, 0 while not loaded
	 */
	public int getHeight() { return image == null ? 0 : image.getHeight(); }

	/**
	 * @return The pixels (null while not loaded)
	 */
	public BufferedImage getImage() { return image; }

	/**
	 * Draws the image with its top left corner at x, y (nothing while not loaded)
	 * @param g
	 * @param x
	 * @param y
	 */
	public void draw(Graphics g, int x, int y) {
		if(image != null) g.drawImage(image, x, y, null);
	}

	/**
	 * Draws the image at 0, 0
	 * @param g
	 */
	public void draw(Graphics g) { draw(g, 0, 0); }

}
