/*
 * Caches the image, title and description views of one inflated list row, so the adapter can
 * refill a recycled row without repeating its findViewById lookups.
 */
package com.bravitec.bhajans.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravitec.bhajans.R;

public class MyViewHolder {

    ImageView myImage;
    TextView myBhajanText;
    TextView myBhajanDescription;

    public MyViewHolder(View convertView)
    {

        myImage = convertView.findViewById(R.id.list_image);
        myBhajanText = convertView.findViewById(R.id.title);
        myBhajanDescription = convertView.findViewById(R.id.description);

    }
}
