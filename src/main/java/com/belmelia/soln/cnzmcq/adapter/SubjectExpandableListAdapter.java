/*
 * Expandable list adapter over SeriesSubjectModel groups, each with its series of
 * SeriesProductsModel children. Group rows show the subject name and child count. Child rows show
 * avatar, name and either price with cart and Buy Now controls or a purchased state with an Open
 * button. Clicks are forwarded to four optional listeners set through setters; a listener left
 * null makes its control do nothing. UpdateData changes the caller's model objects in place and
 * redraws, so the list passed in is shared with the caller.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.SeriesProductsModel;
import com.belmelia.soln.cnzmcq.model.SeriesSubjectModel;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

/**
 * Subjects as groups and their test series products as children. Every callback gets the child
 * row view, which holds R.id.btn_action.
 */
public class SubjectExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<SeriesSubjectModel> subjectModels;
    /**
     * Built once and reused for every avatar load so each row draws its picture as an oval.
     */
    private Transformation transformation;

    public interface CartButtonAction {
        void onCartButtonAction(SeriesProductsModel model, View view);
    }

    public interface TestSeriesInfo {
        void onTestSeriesInfo(SeriesProductsModel model, View view);
    }

    public interface BuyNowAction {
        void onBuyNowAction(SeriesProductsModel model, View view);
    }

    public interface AvtarClick {
        void onAvtarClick(SeriesProductsModel model);
    }

    /**
     * Any of these may stay null; every click handler checks before calling.
     */
    private CartButtonAction cartButtonAction;
    private TestSeriesInfo testSeriesInfo;
    private BuyNowAction buyNowAction;
    private AvtarClick avtarClick;

    public SubjectExpandableListAdapter(Context context, ArrayList<SeriesSubjectModel> subjectModels) {
        this.context = context;
        this.subjectModels = subjectModels;
        this.transformation = new RoundedTransformationBuilder().oval(true).build();
    }

    public void setCartButtonAction(CartButtonAction cartButtonAction) {
        this.cartButtonAction = cartButtonAction;
    }

    public void setTestSeriesInfo(TestSeriesInfo testSeriesInfo) {
        this.testSeriesInfo = testSeriesInfo;
    }

    public void setBuyNowAction(BuyNowAction buyNowAction) {
        this.buyNowAction = buyNowAction;
    }

    public void setAvtarClick(AvtarClick avtarClick) {
        this.avtarClick = avtarClick;
    }

    /**
     * Sets in_cart on every product whose id matches, ignoring case, in all subjects, so a product
     * listed under two subjects changes in both. notifyDataSetChanged then rebinds visible rows
     * with the new cart icon and Buy Now visibility.
     */
    public void UpdateData(String productID, boolean inCart) {
        for (SeriesSubjectModel subjectModel : subjectModels) {
            for (SeriesProductsModel productsModel : subjectModel.series) {
                if (productsModel.id.equalsIgnoreCase(productID)) {
                    productsModel.in_cart = inCart;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return subjectModels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each subject's series list must be non-null, since its size is read directly.
        return subjectModels.get(groupPosition).series.size();
    }

    @Override
    public SeriesSubjectModel getGroup(int groupPosition) {
        return subjectModels.get(groupPosition);
    }

    @Override
    public SeriesProductsModel getChild(int groupPosition, int childPosition) {
        return subjectModels.get(groupPosition).series.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions; with hasStableIds false the list does not rely on them across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable, so their only actions come from the button listeners set
        // in getChildView.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled group row is reused as is; both texts are set again below on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.series_subject_group, parent, false);
        }
        TextView txt_subject = (TextView) convertView.findViewById(R.id.txt_subject);
        TextView txt_count = (TextView) convertView.findViewById(R.id.txt_count);
        // Typeface failures are logged and ignored so the row still gets its text.
        try {
            txt_subject.setTypeface(Utilities.HelveticaSemiBold);
            txt_count.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }
        txt_subject.setText(getGroup(groupPosition).name);
        txt_count.setText(String.valueOf(getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.series_product_item, parent, false);
        }
        // Held in a final local so the click handlers below can pass this row to the listeners.
        final View row = convertView;
        final SeriesProductsModel model = getChild(groupPosition, childPosition);

        ImageView txt_avtar = (ImageView) row.findViewById(R.id.txt_avtar);
        TextView txt_name = (TextView) row.findViewById(R.id.txt_name);
        TextView txt_price = (TextView) row.findViewById(R.id.txt_price);
        ImageView btn_info = (ImageView) row.findViewById(R.id.btn_info);
        ImageView btn_action = (ImageView) row.findViewById(R.id.btn_action);
        Button btn_buy_now = (Button) row.findViewById(R.id.btn_buy_now);

        try {
            txt_name.setTypeface(Utilities.HelveticaSemiBold);
            txt_price.setTypeface(Utilities.HelveticaRoman);
            btn_buy_now.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txt_name.setText(model.name);

        // A recycled ImageView may still have a pending load for an earlier row; cancelling it
        // stops that picture landing here.
        Picasso.with(context).cancelRequest(txt_avtar);
        // Only an avatar string longer than one character is loaded; null, empty or one-character
        // values show the default image.
        if (model.avtar != null && model.avtar.length() > 1) {
            Picasso.with(context).load(Uri.parse(model.avtar)).placeholder(R.drawable.default_avatar).transform(transformation).into(txt_avtar);
        } else {
            txt_avtar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
        }

        // A purchased product has nothing to add to the cart; its button opens the papers.
        if (model.purchased) {
            txt_price.setText("Purchased");
            btn_action.setVisibility(View.GONE);
            btn_buy_now.setText("Open");
            btn_buy_now.setVisibility(View.VISIBLE);
        } else {
            // Price is prefixed with the rupee sign and formatted by Utilities.formatNumber.
            txt_price.setText("\u20B9 " + Utilities.formatNumber(model.price));
            btn_action.setVisibility(View.VISIBLE);
            // An item already in the cart shows the cancel icon and hides Buy Now; otherwise it
            // shows the add icon and Buy Now.
            btn_action.setBackground(context.getResources().getDrawable(
                    model.in_cart ? R.drawable.sub_cancle_icon : R.drawable.sub_add_icon));
            btn_buy_now.setText("Buy Now");
            btn_buy_now.setVisibility(model.in_cart ? View.GONE : View.VISIBLE);
        }

        // Listeners are replaced on every bind so a recycled row always reports the model it shows
        // now, not the one it showed before.
        txt_avtar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avtarClick != null) {
                    avtarClick.onAvtarClick(model);
                }
            }
        });

        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (testSeriesInfo != null) {
                    testSeriesInfo.onTestSeriesInfo(model, row);
                }
            }
        });

        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cartButtonAction != null) {
                    cartButtonAction.onCartButtonAction(model, row);
                }
            }
        });

        btn_buy_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buyNowAction != null) {
                    buyNowAction.onBuyNowAction(model, row);
                }
            }
        });

        return row;
    }
}
