package com.talvalor.wetok;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Chat list adapter over the caller's own list, so that a list position indexes that list. Server
 * and notice lines are centred; my rows and the guest's show a message or a picture with its time.
 */
public class TokAdapter extends ArrayAdapter<Tok> {

	private LayoutInflater inflater;
	private int widthPixels;

	public TokAdapter(Context context, ArrayList<Tok> tokList, AssetManager assetManager, int widthPixels) {
		super(context, 0, tokList);
		this.inflater = LayoutInflater.from(context);
		this.widthPixels = widthPixels;
	}

	/**
	 * Must cover every value getItemViewType returns: 0 for a centred line, 1 for myself, 2 for a
	 * guest. A larger type would break view recycling.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Any other owner, "server" and "notice" included, gets type 0.
		String owner = getItem(position).getOwner();
		return "myself".equals(owner) ? 1 : "guest".equals(owner) ? 2 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tok tok = getItem(position);
		int viewType = getItemViewType(position);

		// A recycled view comes back only for the same view type, so its layout already matches. A
		// layout is inflated only when no view is given.
		if (convertView == null) {
			int layout = viewType == 1 ? R.layout.tok_myself : viewType == 2 ? R.layout.tok_guest : R.layout.tok_line;
			convertView = inflater.inflate(layout, parent, false);
		}

		TextView messageView = (TextView) convertView.findViewById(R.id.tok_message);

		// Centred lines show text only, and their colour depends on whether the owner is "notice".
		if (viewType == 0) {
			messageView.setText(tok.getMessage());
			messageView.setTextColor("notice".equals(tok.getOwner()) ? Color.rgb(0xE6, 0x51, 0x00) : Color.rgb(0x1B, 0x5E, 0x20));
			return convertView;
		}

		((TextView) convertView.findViewById(R.id.tok_time)).setText(tok.getTime());
		ImageView pictureView = (ImageView) convertView.findViewById(R.id.tok_picture);
		boolean picture = "picture".equals(tok.getType());

		// Both visibilities are set on every call, since a recycled row may have shown the other
		// kind.
		messageView.setVisibility(picture ? View.GONE : View.VISIBLE);
		pictureView.setVisibility(picture ? View.VISIBLE : View.GONE);

		if (picture) {
			// My picture is decoded from its Uri at the size TokManager gives a guest's.
			pictureView.setImageBitmap(viewType == 1 ? CommonUtils.generateBitmap(getContext(), tok.getPictureUri(), widthPixels / 3) : tok.getBitmap());
		} else {
			messageView.setText(tok.getMessage());
		}
		return convertView;
	}
}
