// Stand-in for the app's web API: a tiny RGB canvas and PNG encoder for the images the replacement server serves.
package webapi;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** 8-bit RGB canvas written as a PNG with Deflater and CRC32 only (no java.awt). */
final class Png {

	final int w, h;
	private final byte[] rgb;

	Png(int w, int h, int color) {
		this.w = w;
		this.h = h;
		rgb = new byte[w * h * 3];
		rect(0, 0, w, h, color);
	}

	void set(int x, int y, int color) {
		if (x < 0 || y < 0 || x >= w || y >= h) return;
		int i = (y * w + x) * 3;
		rgb[i] = (byte) (color >> 16);
		rgb[i + 1] = (byte) (color >> 8);
		rgb[i + 2] = (byte) color;
	}

	void rect(int x0, int y0, int x1, int y1, int color) {
		for (int y = Math.max(0, y0); y < Math.min(h, y1); y++) {
			for (int x = Math.max(0, x0); x < Math.min(w, x1); x++) set(x, y, color);
		}
	}

	void disc(double cx, double cy, double r, int color) {
		for (int y = (int) Math.floor(cy - r); y <= (int) Math.ceil(cy + r); y++) {
			for (int x = (int) Math.floor(cx - r); x <= (int) Math.ceil(cx + r); x++) {
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) set(x, y, color);
			}
		}
	}

	/** A thick segment drawn as discs every pixel along it. */
	void segment(double x0, double y0, double x1, double y1, double r, int color) {
		double len = Math.hypot(x1 - x0, y1 - y0);
		for (int i = 0; i <= (int) len; i++) {
			double t = len == 0 ? 0 : i / len;
			disc(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, r, color);
		}
	}

	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
		byte[] ihdr = new byte[13];
		int32(ihdr, 0, w);
		int32(ihdr, 4, h);
		ihdr[8] = 8;  // bit depth
		ihdr[9] = 2;  // colour type RGB
		chunk(out, "IHDR", ihdr);
		byte[] raw = new byte[h * (w * 3 + 1)];
		for (int y = 0; y < h; y++) {
			// filter byte 0 (none), then the row
			System.arraycopy(rgb, y * w * 3, raw, y * (w * 3 + 1) + 1, w * 3);
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] len = new byte[4];
		int32(len, 0, data.length);
		out.write(len, 0, 4);
		byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = new byte[4];
		int32(c, 0, (int) crc.getValue());
		out.write(c, 0, 4);
	}

	private static void int32(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
