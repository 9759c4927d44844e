/*
 * Lists the two document formats, PDF and HTML.
 */
package com.obnomex.baseapp.support;

public enum DocumentFormat {
	PDF, HTML
}
