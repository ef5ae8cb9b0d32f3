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

        myImage = (ImageView) convertView.findViewById(R.id.list_image);
        myBhajanText = (TextView) convertView.findViewById(R.id.title);
        myBhajanDescription = (TextView) convertView.findViewById(R.id.description);

    }
}
