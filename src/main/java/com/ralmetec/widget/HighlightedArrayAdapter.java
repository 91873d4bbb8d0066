package com.ralmetec.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter that paints the row at one chosen position blue with white text. mPosition -1 marks
 * no highlight, since no row has that index.
 */
public class HighlightedArrayAdapter<T> extends ArrayAdapter<T> {
	private int mPosition = -1;
	private ColorStateList mTextColors;

	public HighlightedArrayAdapter(Context context, int textViewResourceId,
								   List<T> objects) {
		super(context, textViewResourceId, objects);
	}

	public HighlightedArrayAdapter(Context context, int textViewResourceId,
								   T[] objects) {
		super(context, textViewResourceId, objects);
	}
	
	public HighlightedArrayAdapter(Context context, int resource,
								   int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public HighlightedArrayAdapter(Context context, int resource,
								   int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public HighlightedArrayAdapter(Context context, int resource,
								   int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public HighlightedArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	
	/**
	 * Use this to set the position of the highlighted item.
	 */
	public void setHighlightedPosition(int position)
	{
		// The position is not range-checked, and it only affects rows built by later getView
		// calls.
		mPosition = position;
	}
	/**
	 * Allows another callee to view the currently highlighted position.
	 */
	public int getHighlightedPosition()
	{
		return mPosition;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public T getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast requires the row layout's root to be a TextView. Rows are recycled, so the
		// background and text colour are set in both branches; the first row built is new and
		// holds the theme's text colours.
		TextView i = (TextView) super.getView(position, convertView, parent);
		if (mTextColors == null)
			mTextColors = i.getTextColors();

		// Highlight the view at the highlighted position.
		if(mPosition == position) {
			i.setBackgroundColor(Color.BLUE);
			i.setTextColor(Color.WHITE);
		}
		else {
			i.setBackgroundColor(Color.TRANSPARENT);
			i.setTextColor(mTextColors);
		}

		return i;
	}
}
