// Stand-in for outside code: the URL shortener's test panel (app.shortener), which no package
// registry serves. A small panel that shortens a typed URL through UrlShortener and shows the result.
package app.shortener;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A click shortens the typed URL on a new thread, then posts the result, or the exception's
 * message, back into the result text.
 */
public class ShortenerTestView extends LinearLayout {
	private final EditText urlText;
	private final TextView resultText;

	public ShortenerTestView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		urlText = new EditText(context);
		urlText.setHint("http://");
		Button shortenButton = new Button(context);
		shortenButton.setText("Shorten");
		resultText = new TextView(context);
		addView(urlText);
		addView(shortenButton);
		addView(resultText);
		shortenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = urlText.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String answer;
						try {
							answer = UrlShortener.getShortenUrl(url);
						} catch (RuntimeException e) {
							answer = e.getMessage();
						}
						final String shortUrl = answer;
						post(new Runnable() {
							@Override
							public void run() {
								resultText.setText(shortUrl);
							}
						});
					}
				}).start();
			}
		});
	}

	public void show(ViewGroup container) {
		if (getParent() == null) {
			container.addView(this);
		}
	}
}
