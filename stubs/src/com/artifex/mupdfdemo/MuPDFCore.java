package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for MuPDF's native renderer (a JNI library for devices, which cannot run here). It
 * opens a PDF file plainly: the page count from the Pages object's /Count, the page size in points
 * from /MediaBox, and the page's text from its first "(...) Tj". drawPage paints a plain
 * placeholder: white paper, a grey frame and that text (or "Pagina n") in the middle.
 */
public class MuPDFCore {
	private int pageCount;
	private PointF pageSize;
	private String label;

	/**
	 * @throws Exception when the file cannot be read or is not a PDF
	 */
	public MuPDFCore(Context context, String filename) throws Exception {
		String pdf = new String(Files.readAllBytes(new File(filename).toPath()), "ISO-8859-1");
		if (!pdf.startsWith("%PDF-"))
			throw new Exception("Not a PDF: " + filename);
		Matcher m = Pattern.compile("/Count\\s+(\\d+)").matcher(pdf);
		pageCount = m.find() ? Integer.parseInt(m.group(1)) : 1;
		m = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(pdf);
		pageSize = m.find() ? new PointF(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)),
				Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2))) : new PointF(595, 842);
		m = Pattern.compile("\\(([^)]*)\\)\\s*Tj").matcher(pdf);
		label = m.find() ? m.group(1) : null;
	}

	public int countPages() {
		return pageCount;
	}

	/**
	 * @return the size in points; every page of the file has the first /MediaBox
	 */
	public PointF getPageSize(int page) {
		// The page argument is ignored: every page gets the one size, where MuPDF reports each
		// page's own.
		return pageSize;
	}

	/**
	 * Paints the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into bm.
	 */
	public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		// Nothing of the real page is rendered, unlike MuPDF; patchW and patchH go unused, and the
		// bitmap's bounds clip the translated drawing.
		Canvas c = new Canvas(bm);
		c.translate(-patchX, -patchY);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		c.drawRect(0, 0, pageW, pageH, p);
		p.setColor(Color.GRAY);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Math.max(2, pageW / 100));
		c.drawRect(0, 0, pageW, pageH, p);
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.DKGRAY);
		p.setTextSize(pageW / 10f);
		p.setTextAlign(Paint.Align.CENTER);
		c.drawText(label != null ? label : "Pagina " + (page + 1), pageW / 2f, pageH / 2f, p);
	}

	/**
	 * Closes the document; nothing is held open here.
	 */
	public void onDestroy() {
	}
}
