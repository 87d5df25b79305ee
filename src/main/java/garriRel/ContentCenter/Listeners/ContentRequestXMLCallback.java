/*
 * Splits an XML request's result over two methods, so that a parse failure still hands the caller
 * the body it received.
 */
package garriRel.ContentCenter.Listeners;

import org.w3c.dom.Document;

/**
 * Receives an XML request's parsed document, or its raw text when it does not parse.
 */
public interface ContentRequestXMLCallback extends ContentRequestCallback {

	void onDownloadFinished(Document doc);

	void onDownloadFinishedButFailedParsing(String content);
}
