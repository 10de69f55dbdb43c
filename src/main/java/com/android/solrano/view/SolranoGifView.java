/*
 * Plays the raw resource root_prepare as a looping animated view. Each constructor decodes it into
 * a Movie once. onDraw maps the time elapsed since its first call onto the movie's length, draws
 * that frame at the top-left corner and invalidates the view, so drawing repeats.
 */
package com.android.solrano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.android.solrano.R;

import java.io.IOException;
import java.io.InputStream;

public class SolranoGifView extends View {
	private Movie mMovie = null;
	private long lStartTime = 0;

	public SolranoGifView(Context context) {
		super(context);
		if (mMovie == null)
			mMovie = decodeMovie();

	}

	public SolranoGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (mMovie == null)
			mMovie = decodeMovie();
	}

	public SolranoGifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (mMovie == null)
			mMovie = decodeMovie();
	}

	/** Decodes root_prepare and closes the stream it was read from. */
	private Movie decodeMovie() {
		InputStream in = getResources().openRawResource(R.drawable.root_prepare);
		try {
			return Movie.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long currTime = SystemClock.uptimeMillis();
		if (lStartTime == 0) {
			lStartTime = currTime;
		}
		if (mMovie != null) {
			int duration = mMovie.duration();
			// A zero duration would make the modulo below divide by zero, so one second is used
			// instead.
			if (duration == 0) {
				duration = 1000;
			}
			// Example: 2500 ms elapsed with a 1000 ms movie gives frame time 500.
			int relTime = (int) ((currTime - lStartTime) % duration);
			mMovie.setTime(relTime);
			mMovie.draw(canvas, 0, 0);

			this.invalidate();
		}
		super.onDraw(canvas);
	}
}
