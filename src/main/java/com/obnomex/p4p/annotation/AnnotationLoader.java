/*
 * Builds an AnnotationSet for one issue from two sources, in order: link annotations read from the
 * PDF, then the entries of the JSON side file, all added to the same per-page lists. PDF link
 * rectangles are measured from the bottom left of the crop box, so they are turned into top-left
 * fractions to match the side file. Errors in either reader are caught and ignored, so a damaged
 * source gives fewer links rather than a failure.
 */
package com.obnomex.p4p.annotation;

import com.obnomex.util.FileUtil;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Reads an issue's links: the link annotations of the PDF itself (web addresses and page
 * links) and the side file annotations.json of the issue directory, which adds the kinds a PDF
 * cannot hold (article, HTML5, media, intent):
 * {"annotations":[{"page":0,"type":"url","rect":[l,t,r,b],"url":"...","extras":{...}},...]}
 * with rect in fractions of the page from its top left corner; "page" links give "target",
 * a logical page.
 */
public class AnnotationLoader {

	public static final String SIDE_FILE = "annotations.json";

	/**
	 * Static and shared by all loads: once prepare has been called, every later load uses this
	 * directory until prepare is called again.
	 */
	private static File sideFileDir;

	/** Uses the side file of this issue directory for the next load. */
	public static void prepare(File issueDir) {
		sideFileDir = issueDir;
	}

	public static AnnotationSet load(File pdf) {
		File dir = sideFileDir != null ? sideFileDir : pdf.getParentFile();
		AnnotationSet set = new AnnotationSet(dir);
		// The PDF is read only when the file exists and its name ends in ".pdf", in any case;
		// other paths still get the side file's links.
		if (pdf.isFile() && pdf.getName().toLowerCase().endsWith(".pdf")) readPdfLinks(pdf, set);
		File side = new File(dir, SIDE_FILE);
		// Side file links are added after the PDF's, so on each page their region indexes come
		// after those of the PDF links.
		if (side.exists()) readSideFile(side, set);
		return set;
	}

	protected static void readPdfLinks(File pdf, AnnotationSet set) {
		PDDocument doc = null;
		try {
			doc = PDDocument.load(pdf);
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				PDPage page = doc.getPage(i);
				PDRectangle box = page.getCropBox();
				for (PDAnnotation pa : page.getAnnotations()) {
					if (!(pa instanceof PDAnnotationLink)) continue;
					PDAnnotationLink link = (PDAnnotationLink) pa;
					PDAction action = link.getAction();
					AnnotationSet.Annotation a = null;
					// URI actions become url links. Other links become page links only when their
					// destination is a page destination; all others are skipped.
					if (action instanceof PDActionURI) {
						a = new AnnotationSet.UrlAnnotation();
						a.set(i, "url", ((PDActionURI) action).getURI());
					} else {
						// A GoTo action's destination is used first; a link without such an action
						// falls back to the annotation's own destination.
						PDDestination dest = (action instanceof PDActionGoTo) ? ((PDActionGoTo) action).getDestination() : link.getDestination();
						if (dest instanceof PDPageDestination) {
							AnnotationSet.PageLinkAnnotation p = new AnnotationSet.PageLinkAnnotation();
							p.set(i, "page", null);
							int target = ((PDPageDestination) dest).retrievePageNumber();
							p.targetPage = logicalPage(doc, target);
							a = p;
						}
					}
					if (a == null) continue;
					PDRectangle r = link.getRectangle();
					// Turns PDF points into top-left fractions of the crop box. For example, a box
					// 600 wide and 800 high with a link from (60,700) to (180,760) gives left 0.1,
					// top (800-760)/800 = 0.05, right 0.3 and bottom (800-700)/800 = 0.125.
					a.area.set((r.getLowerLeftX() - box.getLowerLeftX()) / box.getWidth(), (box.getUpperRightY() - r.getUpperRightY()) / box.getHeight(),
							(r.getUpperRightX() - box.getLowerLeftX()) / box.getWidth(), (box.getUpperRightY() - r.getLowerLeftY()) / box.getHeight());
					set.add(a);
				}
			}
		} catch (Throwable t) {
		} finally {
			// The document is closed here even when reading stopped part way through; links added
			// before the error stay in the set.
			try { if (doc != null) doc.close(); } catch (Throwable t) {}
		}
	}

	/** The first logical page of raw page target: landscape pages before it count twice. */
	protected static int logicalPage(PDDocument doc, int target) {
		// Counts the pages before target, adding two for each page wider than it is high and one
		// for the rest. For example, portrait, landscape, portrait with target 3 gives 1+2+1 = 4.
		// The loop stops at the page count.
		int logical = 0;
		for (int i = 0; i < target && i < doc.getNumberOfPages(); i++) {
			PDRectangle b = doc.getPage(i).getCropBox();
			// A rotation of 90 or 270 degrees swaps width and height before they are compared.
			boolean turned = (doc.getPage(i).getRotation() % 180) != 0;
			float w = turned ? b.getHeight() : b.getWidth(), h = turned ? b.getWidth() : b.getHeight();
			logical += (w > h) ? 2 : 1;
		}
		return logical;
	}

	protected static void readSideFile(File side, AnnotationSet set) {
		try {
			// If the JSON is invalid or has no "annotations" array, nothing is added. An error in
			// one entry stops the loop at that entry, and the entries before it stay added.
			JSONArray list = new JSONObject(FileUtil.readText(side)).getJSONArray("annotations");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				String type = o.getString("type");
				AnnotationSet.Annotation a;
				if ("url".equals(type)) a = new AnnotationSet.UrlAnnotation();
				else if ("page".equals(type)) {
					AnnotationSet.PageLinkAnnotation p = new AnnotationSet.PageLinkAnnotation();
					// Side file targets are taken as logical pages directly, with no conversion
					// from raw pages.
					p.targetPage = o.getInt("target");
					a = p;
				} else if ("intent".equals(type)) a = new AnnotationSet.IntentAnnotation();
				else if ("media".equals(type)) a = new AnnotationSet.MediaAnnotation();
				else if ("html5".equals(type)) a = new AnnotationSet.Html5Annotation();
				else if ("article".equals(type)) a = new AnnotationSet.ArticleAnnotation();
				else if ("articlelink".equals(type)) a = new AnnotationSet.ArticleLinkAnnotation();
				else continue;
				// "url" is optional and null when absent. "page" and "rect" are required; a
				// missing one throws and ends reading. Rect values are taken as given, already in
				// top-left fractions.
				a.set(o.getInt("page"), type, o.optString("url", null));
				JSONArray r = o.getJSONArray("rect");
				a.area.set((float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3));
				JSONObject extras = o.optJSONObject("extras");
				if (extras != null) {
					for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
						String k = it.next();
						// Each extra is stored in the annotation's extras as a string.
						a.getExtras().putString(k, extras.getString(k));
					}
				}
				set.add(a);
			}
		} catch (Throwable t) {
		}
	}
}
