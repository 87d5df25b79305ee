/*
 * Runs searches from the UI. search() records the trimmed words as query, shows a loading line and
 * submits a ContentRequest whose callbacks post a result or a failure back onto this view's
 * thread. Every update goes through show(), which ignores any answer whose words no longer equal
 * query, so only the latest search fills the list. hits and the adapter's strings are filled
 * together, so a list position indexes the matching JSON hit.
 */
package GUI;

import BrilaRen.Testata;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.vc.liberoedicola.GarleNoAndroidActivity;

/**
 * The search tab: a text field and a button send the words to the server (setting urlRicerca, $1
 * the words), which answers a JSON array of hits {edizioneChiave, stampatoreChiave, data,
 * paginaNumero, titolo}. The hits are listed; tapping one shows its page's result through
 * NavigationBar.pushSearchResult.
 */
public class Ricerca extends Tab {
	private EditText field;
	private TextView status;
	/**
	 * Kept in step with the adapter rows, one JSON hit per row.
	 */
	private final ArrayList<JSONObject> hits = new ArrayList<JSONObject>();
	private ArrayAdapter<String> adapter;
	/**
	 * The words of the latest search, null before the first; they are also passed along with a
	 * tapped hit.
	 */
	private String query = null;

	public Ricerca(Context context) {
		super(context, "Ricerca");
		setBackgroundColor(Color.WHITE);
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		field = new EditText(context);
		field.setSingleLine(true);
		field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Any editor action starts a search and consumes the event.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				return true;
			}
		});
		// Width 0 with weight 1 lets the field take all of the row that the button leaves.
		row.addView(field, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(context);
		button.setText("Cerca");
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		row.addView(button);
		column.addView(row);
		status = new TextView(context);
		column.addView(status);
		ListView list = new ListView(context);
		// Backed by its own mutable list, so clear() and add() can change it.
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes hits because show() adds each hit and its row together.
				JSONObject hit = hits.get(position);
				GarleNoAndroidActivity.getInstance().getNavigationBar().pushSearchResult(hit.optString("edizioneChiave"),
						hit.optString("stampatoreChiave"), hit.optString("data"), hit.optString("paginaNumero"), query);
			}
		});
		// Height 0 with weight 1 fills the space below the field and the status line.
		column.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		init();
	}

	/**
	 * Sends the field's words to the server; the answer to the latest search replaces the list.
	 */
	private void search() {
		final String words = field.getText().toString().trim();
		// Blank or whitespace-only input sends nothing.
		if (words.length() == 0)
			return;
		// Set before the request goes out, so answers to earlier searches that arrive later are
		// dropped by show().
		query = words;
		// A null result empties the list and shows the loading text.
		show(null, words, VNPDatabaseCenter.getInstance().getSetting("strLoading", "...").toString());
		ContentRequest request = new ContentRequest();
		try {
			// The words are URL-encoded as UTF-8 and replace every "$1"; for example, "via roma"
			// is inserted as "via+roma".
			request.url = VNPDatabaseCenter.getInstance().getSetting("urlRicerca", "").toString().replace("$1", URLEncoder.encode(words, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		request.mime = MIME.JSON;
		request.downloadCallback = new ContentRequestJSONCallback() {
			public void onDownloadFinished(JSONWrapper result, ContentRequest r) {
				// Only an array answer is treated as hits; any other JSON is handled as a parse
				// failure.
				if (result.getWrappedObject() instanceof JSONArray)
					onDownloadFinished(result.getArray(), r);
				else
					onDownloadFinishedButFailedParsing(null, r);
			}

			public void onDownloadFinished(final JSONArray result, ContentRequest r) {
				// The callback may run off the UI thread, so the list is updated through post().
				post(new Runnable() {
					public void run() {
						// For example, 3 hits give the status "Risultati: 3".
						show(result, words, result.length() == 0 ? "Nessun risultato" : "Risultati: " + result.length());
					}
				});
			}

			public void onDownloadFinished(JSONObject result, ContentRequest r) {
				onDownloadFinishedButFailedParsing(null, r);
			}

			public void onDownloadFinishedButFailedParsing(String content, ContentRequest r) {
				failed(words);
			}
		};
		request.downloadFailedListener = new ContentRequestFailedListener() {
			public void onContentRequestFailed(ContentRequest r, FailType type) {
				failed(words);
			}
		};
		ContentCenter.getInstance().newRequest(request);
	}

	/**
	 * Empties the list and shows the no-connection text, subject to the same latest-search check
	 * in show().
	 */
	private void failed(final String words) {
		post(new Runnable() {
			public void run() {
				show(null, words, VNPDatabaseCenter.getInstance().getSetting("strNoConnection", "Connection not available!").toString());
			}
		});
	}

	/**
	 * Lists the hits (none when null) with a status line, unless a newer search was sent since.
	 */
	private void show(JSONArray result, String words, String message) {
		// The words are compared as text, so an earlier answer to the same words as the latest
		// search is still accepted.
		if (!words.equals(query))
			return;
		status.setText(message);
		hits.clear();
		adapter.clear();
		for (int i = 0; result != null && i < result.length(); i++) {
			JSONObject hit = result.optJSONObject(i);
			// The label comes from the local testata list; an unknown key is shown raw.
			Testata testata = VNPDatabaseCenter.getInstance().getTestata(Testata.getWrappedTestata(hit.optString("stampatoreChiave")));
			hits.add(hit);
			// Each row is the title, a newline, then testata, date and "pag. N".
			adapter.add(hit.optString("titolo") + "\n" + (testata == null ? hit.optString("stampatoreChiave") : testata.getLabel())
					+ " - " + hit.optString("data") + " - pag. " + hit.optString("paginaNumero"));
		}
	}
}
