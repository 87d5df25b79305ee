/*
 * Places the overlay icon, sized from the link's icon size in dp, at a corner or in the centre of
 * the link's rectangle. A tap and a forced view both start MultimediaActivity with the link URL,
 * the overlay flag and the stored article template.
 */
package team.vc.liberoedicola.PdfOverlays;

import BrilaRen.PageLink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.MultimediaActivity;
import team.vc.liberoedicola.R;

/**
 * Overlay of a multimedia link that the page does not play itself: an icon at the link's icon
 * position (topLeft, topRight, bottomLeft, bottomRight, else the centre) of its rectangle; a tap
 * opens the link in the multimedia screen.
 */
public class IconPageOverlay extends PageOverlay {

	public IconPageOverlay(Context context, Activity pdfActivity, Object data) {
		super(context, pdfActivity, data);
		PageLink link = (PageLink) data;
		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.overlay_icon);
		int size = UnitUtils.dpToPX(link.getIconSize());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		// A null position counts as empty, so it falls through to the centre.
		String position = link.iconPosition == null ? "" : link.iconPosition;
		if (position.equals("topLeft") || position.equals("topRight"))
			params.addRule(ALIGN_PARENT_TOP);
		if (position.equals("bottomLeft") || position.equals("bottomRight"))
			params.addRule(ALIGN_PARENT_BOTTOM);
		if (position.equals("topLeft") || position.equals("bottomLeft"))
			params.addRule(ALIGN_PARENT_LEFT);
		if (position.equals("topRight") || position.equals("bottomRight"))
			params.addRule(ALIGN_PARENT_RIGHT);
		// No vertical rule means no known corner was named: "center", "" or any other word all
		// centre the icon.
		if (params.getRules()[ALIGN_PARENT_TOP] == 0 && params.getRules()[ALIGN_PARENT_BOTTOM] == 0)
			params.addRule(CENTER_IN_PARENT);
		addView(icon, params);
	}

	@Override
	public void onClick() {
		onForceView();
	}

	@Override
	public void onForceView() {
		Intent i = new Intent(getContext(), MultimediaActivity.class);
		i.putExtra("url", ((PageLink) getData()).url);
		i.putExtra("fromOverlay", true);
		// The template is read from the TEMPLATES preferences at each tap; it is null when none
		// was stored.
		i.putExtra("template", getContext().getSharedPreferences("TEMPLATES", Context.MODE_PRIVATE).getString("TEMPLATE_ARTICOLO", null));
		getContext().startActivity(i);
	}
}
