/*
 * List adapter that fills one row per beverage from an inflated layout. Each row shows the name,
 * struck through when the beverage is gone, plus the producer name, the ABV, a type icon, a flag
 * for foreign producers, and a checked or unchecked marker based on saved notes. Rows are reused
 * through convertView, so every field and the click listener are set or reset on each getView
 * call. Click handling for each row comes from generateClickListener, which returns null here.
 */
package org.fenlalia.festivale.imbc2013.lists;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenlalia.beerdfestivale.BaseUtil;
import org.fenlalia.beerdfestivale.Beverage;
import org.fenlalia.beerdfestivale.Producer;
import org.fenlalia.festivale.imbc2013.R;
import org.fenlalia.festivale.imbc2013.ResourceUtils;

public class BeerListAdapter extends ArrayAdapter<Beverage> {

	/**
	 * Same list passed to the superclass, kept so getView can read rows by position.
	 */
	private ArrayList<Beverage> items;
	private int resId = 0;
	private Context context = null;

	public BeerListAdapter(Context contextIn, int textViewResourceId, ArrayList<Beverage> items) {
		super(contextIn, textViewResourceId, items);
		this.items = items;
		context = contextIn;
		// Layout inflated for each new row.
		resId = textViewResourceId;
	}

	// subclasses should override this
	protected View.OnClickListener generateClickListener(Beverage b, long bevInternalId) {
		return null;
	}

	// constructs the view
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Beverage o = null;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the layout's root layout parameters are not applied.
			v = vi.inflate(resId, null);
		}
		// A null items list leaves the row as it was inflated or reused, without filling it.
		if (items != null) o = items.get(position);
		if (o != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			TextView at = (TextView) v.findViewById(R.id.abvtext);
			TextView noted = (TextView) v.findViewById(R.id.noted_icon);
			ImageView ico = (ImageView) v.findViewById(R.id.icon);
			ImageView lico = (ImageView) v.findViewById(R.id.location_icon);
			// Each widget is null-checked, so layouts that lack some of these IDs still work.
			if (tt != null) {
				tt.setText(o.name);
				
				// Both branches are needed, because a reused row may still carry the
				// strike-through from a gone beverage.
				if (o.isGone())
					crossOffTextView(tt);
				else
					uncrossTextView(tt);
			}
			if (bt != null) {
				bt.setText((o.producer != null) ? o.producer.name : context.getString(R.string.beerlist_listitem_unknown_prod));
			}
			if (at != null) {
				// An ABV of exactly 0.0 is shown as unknown; 4.5 shows as "4.5%".
				at.setText((o.abv == 0.0) ? "??? %" : o.abv + "%");
			}
			if (ico != null) {
				setImageByType(o, ico);
			}
			if (lico != null) {
				setLocationFlag(o, lico);
			}
			if (noted != null) {
				// Any saved note count above 0, read from the savedNoteCount attribute, marks the
				// row as checked.
				int notenum = BaseUtil.getIntFromString(o
					.getAttribute("savedNoteCount"));
				noted.setText((notenum > 0) ? 
							context.getString(R.string.beerlist_item_checked) :
							context.getString(R.string.beerlist_item_unchecked));
			}
			
			// Set on every call so a reused row does not keep the listener of the beverage it
			// showed before; the base method's null clears it.
			v.setOnClickListener(generateClickListener(o, o.internal_id));
		
		}
		return v;
	}

	private void setImageByType(Beverage b, ImageView ico) {
		int imgid = ResourceUtils.getImageIDByType(b);
		// A 0 ID hides the icon instead of setting an image.
		if (imgid != 0)
			ico.setImageResource(imgid);
		else
			ico.setVisibility(View.GONE);
	}

	private void setLocationFlag(Beverage b, ImageView ico) {
		// country is only looked up for a foreign producer
		Producer p = b.producer;
		if (p != null) {
			String country;
			if (p.getLocAleOption() == Producer.LOCATE_FOREIGN) {
				country = BaseUtil.getAttributeOption(p.attributes, Producer.ATTR_COUNTY);
			} else
				country = null;
			// Otherwise country is null and gives 0, which hides the flag. A null producer
			// leaves the icon untouched.
			int imgid = ResourceUtils.getForeignDrawableID(country);
			if (imgid != 0) {
				ico.setImageResource(imgid);
				ico.setVisibility(View.VISIBLE);
			} else
				ico.setVisibility(View.GONE);
		}
	}
	// crosses through a TextView, in case it's gone
		protected void crossOffTextView(TextView v) {
			// OR adds only the strike-through bit and keeps the other paint flags; the AND with
			// its complement below removes just that bit.
			v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		protected void uncrossTextView(TextView v) {
			v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
}
