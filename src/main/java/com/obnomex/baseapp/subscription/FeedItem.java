/*
 * Builds one feed entry from an XML item node by copying the text of known child elements into
 * fields, then serves those values to display code. The publication date is parsed once in the
 * constructor through a chain of fallbacks, and the resulting Date drives getFormattedDate.
 * getContentWithStyle turns the stored HTML into styled HTML, using the app-wide font level. Only
 * the read flag and the date can change after construction; the other fields are fixed once the
 * node is parsed.
 */
package com.obnomex.baseapp.subscription;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedItem {
    /**
     * Shared by all instances. getFormattedDate uses this pattern for entries that are not from
     * today and uses timeFormat for entries from today.
     */
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd.MM");
    /**
     * The three patterns are identical and differ only in locale, so month abbreviations are tried
     * in German first, then English, then the device language.
     */
    private static SimpleDateFormat germanDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.GERMAN);
    private static SimpleDateFormat englishDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static SimpleDateFormat localeDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.getDefault());
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private String category;
    private String content;
    private Date date;
    private String description;
    private String guid;
    private String link;
    private String pubDate;
    private boolean read = false;
    private String title;

    /**
     * Children with unrecognised names are ignored. A repeated element overwrites the earlier
     * value, so the last one wins. Any field with no matching child stays null.
     */
    public FeedItem(Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item.getNodeName() == null) {
                item.toString().length();
            } else if (item.getNodeName().equals("guid")) {
                this.guid = item.getTextContent();
            } else if (item.getNodeName().equals("title")) {
                this.title = item.getTextContent();
            } else if (item.getNodeName().equals("description")) {
                this.description = item.getTextContent();
            } else if (item.getNodeName().equals("category")) {
                this.category = item.getTextContent();
            } else if (item.getNodeName().equals("link")) {
                // The link is stored with a query string already attached. getLinkWithTimestamp
                // relies on this when it appends more parameters with an ampersand.
                this.link = item.getTextContent() + "?mobile=1";
            } else if (item.getNodeName().equals("content:encoded")) {
                this.content = item.getTextContent();
            } else if (item.getNodeName().equals("pubDate")) {
                String textContent = item.getTextContent();
                // The raw text is kept even when no format can parse it.
                this.pubDate = textContent;
                // Try German, English and default locale formats before the legacy Date parser
                try {
                    this.date = germanDateFormat.parse(textContent);
                } catch (Throwable e) {
                    try {
                        this.date = englishDateFormat.parse(this.pubDate);
                    } catch (Throwable e1) {
                        try {
                            this.date = localeDateFormat.parse(this.pubDate);
                        } catch (Throwable e2) {
                            try {
                                // The last resort is the deprecated Date(String) constructor. If
                                // it also throws, date ends up null.
                                this.date = new Date(this.pubDate);
                            } catch (Throwable e3) {
                                this.date = null;
                            }
                        }
                    }
                }
            }
        }
    }

    public String getContent() {
        return this.content;
    }

    /**
     * Returns an empty string when no content was parsed. Content without head tags comes back
     * without the viewport meta, the caller's CSS or the font size.
     */
    public String getContentWithStyle(String css) {
        String fontSize;
        if (this.content == null) {
            return "";
        }
        // The first replacement of "</head>" still leaves a closing head tag in place. The
        // replacement at the return therefore finds it and adds the font rule after the caller's
        // CSS.
        String replace = this.content.replace("<head>", "<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n").replace("</head>", "<style>" + css + "</style></head>");
        // Font levels 0 to 3 map to 70, 85, 100 and 230 percent. Any other level falls back to 85,
        // the same as level 1. For example, level 2 yields "body {font-size:100%;}".
        int selectedFontLevel = BaseApp.getInstance().getSelectedFontLevel();
        if (selectedFontLevel == 0) {
            fontSize = "70";
        } else if (selectedFontLevel == 1) {
            fontSize = "85";
        } else if (selectedFontLevel == 2) {
            fontSize = "100";
        } else if (selectedFontLevel == 3) {
            fontSize = "230";
        } else {
            fontSize = "85";
        }
        // This style comes after the caller's CSS, so it overrides a body font size of equal
        // specificity in that CSS.
        return replace.replace("</head>", "<style>body {font-size:" + fontSize + "%;}</style></head>");
    }

    /**
     * Formats as HH:mm for entries dated today and as dd.MM otherwise. date must be non-null,
     * which holds only after a successful parse or a call to setDate.
     */
    public String getFormattedDate() {
        return DateUtil.isSameDay(new Date(), this.date) ? timeFormat.format(this.date) : dayMonthFormat.format(this.date);
    }

    public String getGuid() {
        return this.guid;
    }

    public Date getDate() {
        return this.date;
    }

    public String getCategory() {
        return this.category;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Needs a link element. For a stored link ending in "?mobile=1", the result ends in
     * "?mobile=1&timestamp=" followed by the current epoch milliseconds, so each call gives a
     * distinct URL.
     */
    public String getLinkWithTimestamp() {
        return this.link.trim() + ("&timestamp=" + System.currentTimeMillis());
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
