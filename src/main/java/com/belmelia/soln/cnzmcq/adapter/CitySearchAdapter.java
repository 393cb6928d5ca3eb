/*
 * Lists StatCityModel entries, each row showing a city name and its count from city_search_layout.
 * The constructor's list backs getCount, getItem and getView. New rows are inflated, given the
 * asset font and tagged with a ViewHolder; recycled rows reuse that holder and rebind only the two
 * texts.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.StatCityModel;

import java.util.ArrayList;

public class CitySearchAdapter extends ArrayAdapter<StatCityModel> {

    private Context context;
    /**
     * Backing list read by index in getItem, so positions must lie between 0 and size minus 1.
     */
    ArrayList<StatCityModel> statCityModels;

    public CitySearchAdapter(Context context, int resource, ArrayList<StatCityModel> statCityModels) {
        super(context, resource, statCityModels);
        this.context = context;
        this.statCityModels = statCityModels;

    }

    @Override
    public int getCount() {
        return statCityModels.size();
    }

    @Nullable
    @Override
    public StatCityModel getItem(int position) {
        return statCityModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    private class ViewHolder
    {
        TextView txt_city_name, txt_city_count;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final StatCityModel statCityModel = getItem(position);
        View view = null;
        final ViewHolder holder_view;
        if(convertView==null)
        {
            holder_view = new ViewHolder();

            view = LayoutInflater.from(context).inflate(R.layout.city_search_layout, null, false);
            holder_view.txt_city_name = (TextView)view.findViewById(R.id.txt_city_name);
            holder_view.txt_city_count = (TextView)view.findViewById(R.id.txt_city_count);
            // The font is loaded for each inflated row; a failure prints the trace, leaves the
            // default font on the fields not yet set, and binding continues.
            try{
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder_view.txt_city_name.setTypeface(typeface);
                holder_view.txt_city_count.setTypeface(typeface);
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            holder_view.txt_city_name.setText(statCityModel.name);
            // String.valueOf turns count into text so setText shows the value itself; a count of
            // 12 shows as 12.
            holder_view.txt_city_count.setText(String.valueOf(statCityModel.count));

            view.setTag(holder_view);
        }
        else
        {
            view = convertView;
            // Recycled rows depend on the tag set at inflation, and both texts are rebound so the
            // previous city's values never remain.
            holder_view = (ViewHolder) convertView.getTag();
            holder_view.txt_city_name.setText(statCityModel.name);
            holder_view.txt_city_count.setText(String.valueOf(statCityModel.count));
        }

        return view;
    }
}
