package com.obnomex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server stub: the images of the PDF issues' articles, which the article view fetches
 * when the issue directory lacks them:
 * /pdf/published/company/{company}/pdfplace/{group}/richmedia/{document}/{page}/image/thumb/{file}
 * serves data/pdf/issues/{document}/{file}. The articles themselves (articles/{key}.json) and the
 * images are files of the issue under /pdf/issues/{document}/.
 */
public class ArticleHandler extends StaticFiles {

	private static final Pattern THUMB = Pattern.compile("/pdf/published/company/[^/]+/pdfplace/[^/]+/richmedia/(\\d+)/[^/]+/image/thumb/([^/]+)");

	public ArticleHandler(File dataDir) {
		super(new File(dataDir, "pdf/issues"), "/pdf/published/");
	}

	@Override
	protected File file(HttpExchange ex) throws IOException {
		Matcher m = THUMB.matcher(ex.getRequestURI().getPath());
		if (!m.matches())
			return null;
		File file = new File(new File(root, m.group(1)), m.group(2)).getCanonicalFile();
		return file.getPath().startsWith(root.getCanonicalPath() + File.separator) ? file : null;
	}
}
