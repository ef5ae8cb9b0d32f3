/*
 * Fills list rows from two parallel arrays of bhajan names and descriptions, and gives each row an
 * image looked up through ImageDecoder by the same position. The ArrayAdapter is built from
 * bhajanNames, so the row count is that array's length, and bhajanDescriptions must be at least as
 * long. getView reuses recycled rows and keeps a MyViewHolder in each row's tag, so child views
 * are looked up once per inflated row.
 */
package com.bravitec.bhajans.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.utils.imagedecoder.ImageDecoder;

public class customBhajanList extends ArrayAdapter<String> {
  private final Activity context;
  private final String[] bhajanNames;
  private final String[] bhajanDescriptions;

  public customBhajanList(Activity context,
                          String[] bhajanNames, String[] bhajanDescriptions) {
    super(context, R.layout.rowlayout, bhajanNames);
    this.context = context;
    this.bhajanNames = bhajanNames;
    this.bhajanDescriptions = bhajanDescriptions;
  }
  @Override
  public View getView(int position, View view, ViewGroup parent) {
	


      MyViewHolder holder;
      if(view == null){
          LayoutInflater inflater = context.getLayoutInflater();
          view = inflater.inflate(R.layout.list_row, null, true);

          holder = new MyViewHolder(view);
          // The holder is attached only when a row is inflated, and the else branch reads it back,
          // so every recycled view passed in must have been created here.
          view.setTag(holder);

      }else {

          holder = (MyViewHolder) view.getTag();

      }
      holder.myBhajanText.setText(bhajanNames[position]);
      holder.myBhajanDescription.setText(bhajanDescriptions[position]);
      // The picture is fetched by the row's position, the same index used for the name and
      // description.
      holder.myImage.setImageBitmap(ImageDecoder.getImage(position, context.getResources()));
      return view;

      
     
  }
}
