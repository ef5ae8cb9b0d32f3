/*
 * Decodes the list picture for a bhajan from a fixed table of drawable ids indexed by list
 * position.
 */
package com.bravitec.bhajans.utils.imagedecoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravitec.bhajans.R;

public class ImageDecoder {
	private static final int[] bhajanImages = { R.drawable.ganesha_aarti, R.drawable.achutam_keshavam, R.drawable.hanuman_chalisa,
			R.drawable.jai_ambe_gauri, R.drawable.ik_omkar, R.drawable.jai_laxmi_mata, R.drawable.raadhey_krishn_ki_jyoti,
			R.drawable.aarti_kunj_bihari_ki, R.drawable.o_kanha_ab_toh_murli_ki };

	// The picture of the bhajan at that position of the list
	public static Bitmap getImage(int position, Resources resources) {
		// A position outside 0 to 8 throws ArrayIndexOutOfBoundsException, and each call decodes a
		// new Bitmap.
		return BitmapFactory.decodeResource(resources, bhajanImages[position]);
	}
}
